/**
 * Example: prints whether the word given as the first argument is a palindrome, through Pal's
 * native findPalindrome in libPal.
 */
public class PalExample {
    public static void main(String[] args) {
        new Pal(args[0]).testNative();
    }
}
