/**
 * Loads the native library "Pal" at class initialization; testNative passes the stored string's
 * length to native findPalindrome and prints the verdict.
 */
class Pal {
  
    String str;

    static {
        System.loadLibrary("Pal");
    }
  
    public Pal(String str) {
    	this.str = str;
    }

    public native boolean findPalindrome(int len);

    public void testNative(){
    	// str must be non-null, or length() throws.
    	boolean b = findPalindrome(str.length());
    	if (b) System.out.println(" The string "+str+" is a palindrome");
    	else System.out.println(" The string "+str+" is not a palindrome");
    }
}
