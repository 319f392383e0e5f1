package javaeval2;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.LongValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.util.Hashtable;

import dalretec.master_module_list;
import dalretec.master_module_list_node;
import dalretec.master_thread_list;
import dalretec.master_thread_list_node;

/**
 * Evaluates the expression of an "EXPR:thread:frame-index:expression" request in a frame of the
 * stopped target, with Java's rules for names, literals, field and array access, casts to the
 * primitive types and the arithmetic operators. Primitive values are held as their Java boxes
 * while they are computed, objects and arrays as JDI references.
 */
public final class ExpressionEvaluator {

	private VirtualMachine vm;
	private master_thread_list mtl;
	private master_module_list mml;

	// Frames resolved since the target stopped, keyed by "thread:index"; JDI frames are invalid
	// once their thread runs again.
	private Hashtable frames;

	// The expression being parsed, the parse position and the frame it is evaluated in.
	private String text;
	private int pos;
	private StackFrame frame;

	public ExpressionEvaluator(VirtualMachine vm, master_thread_list mtl, master_module_list mml) {
		this.vm = vm;
		this.mtl = mtl;
		this.mml = mml;
		frames = new Hashtable();
	}

	public boolean is_expression_request(String request) {
		return request.startsWith("EXPR:");
	}

	/**
	 * Returns the value of the expression as text, or throws an Exception that says why it has
	 * none.
	 */
	public String handle_request(String request) throws Exception {
		int first = request.indexOf(':', 5);
		int second = (first < 0) ? -1 : request.indexOf(':', first + 1);
		if (second < 0)
			throw new Exception("not EXPR:thread:frame-index:expression: " + request);

		frame = find_frame(Integer.parseInt(request.substring(5, first).trim()),
				Integer.parseInt(request.substring(first + 1, second).trim()));
		text = request.substring(second + 1);
		pos = 0;

		Object value = additive();
		skip_space();
		if (pos < text.length())
			throw syntax_error();
		if (value instanceof ReferenceType)
			throw new Exception("a class is not a value: " + ((ReferenceType) value).name());
		return String.valueOf(value);
	}

	/**
	 * Drops the frames kept for the stop that ends now.
	 */
	public void prepare_for_execution() {
		frames.clear();
	}

	/**
	 * The index counts from the bottom of the stack, so the frame count is the top frame.
	 */
	private StackFrame find_frame(int handle, int index) throws Exception {
		String key = handle + ":" + index;
		StackFrame f = (StackFrame) frames.get(key);
		if (f != null)
			return f;

		master_thread_list_node node = mtl.find_thread_by_handle(handle);
		ThreadReference thread = (node == null) ? null : node.thread_reference(vm);
		if (thread == null)
			throw new Exception("unknown thread: " + handle);
		int count = thread.frameCount();
		if (index < 1 || index > count)
			throw new Exception("no frame " + index + " in a stack of " + count);

		f = thread.frame(count - index);
		frames.put(key, f);
		return f;
	}

	//////////////////////////
	// Parser: one method a precedence level
	//////////////////////////

	private Object additive() throws Exception {
		Object value = multiplicative();
		for (char op; (op = operator("+-")) != 0;)
			value = arithmetic(op, value, multiplicative());
		return value;
	}

	private Object multiplicative() throws Exception {
		Object value = unary();
		for (char op; (op = operator("*/%")) != 0;)
			value = arithmetic(op, value, unary());
		return value;
	}

	private Object unary() throws Exception {
		if (accept("-"))
			return arithmetic('*', Integer.valueOf(-1), unary());
		if (accept("+"))
			return number(unary());

		// "(" then a primitive type name and ")" is a cast; any other "(" opens a parenthesis.
		int start = pos;
		if (accept("(")) {
			String type = identifier();
			if (type != null && is_primitive_type(type) && accept(")"))
				return cast(type, unary());
			pos = start;
		}
		return postfix();
	}

	private Object postfix() throws Exception {
		Object value = primary();
		for (;;) {
			if (accept(".")) {
				String name = identifier();
				if (name == null)
					throw syntax_error();
				value = member(value, name);
			} else if (accept("[")) {
				Object index = additive();
				if (!accept("]"))
					throw syntax_error();
				value = element(value, index);
			} else
				return value;
		}
	}

	private Object primary() throws Exception {
		if (accept("(")) {
			Object value = additive();
			if (!accept(")"))
				throw syntax_error();
			return value;
		}
		skip_space();
		if (pos < text.length() && text.charAt(pos) == '\'')
			return char_literal();
		if (pos < text.length() && Character.isDigit(text.charAt(pos)))
			return number_literal();

		String name = identifier();
		if (name == null)
			throw syntax_error();
		if (name.equals("true") || name.equals("false"))
			return Boolean.valueOf(name);
		if (name.equals("null"))
			return null;
		return name_value(name);
	}

	private Object char_literal() throws Exception {
		if (pos + 2 >= text.length() || text.charAt(pos + 2) != '\'')
			throw syntax_error();
		pos += 3;
		return Character.valueOf(text.charAt(pos - 2));
	}

	/**
	 * Digits with an optional fraction and exponent, then an optional suffix: L is a long, F a
	 * float, D, a fraction or an exponent a double, and anything else an int.
	 */
	private Object number_literal() throws Exception {
		int start = pos;
		while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
			pos++;
		if (pos < text.length() && Character.toLowerCase(text.charAt(pos)) == 'e') {
			pos++;
			if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
				pos++;
			while (pos < text.length() && Character.isDigit(text.charAt(pos)))
				pos++;
		}
		String digits = text.substring(start, pos);
		char suffix = (pos < text.length()) ? Character.toLowerCase(text.charAt(pos)) : ' ';

		try {
			if (suffix == 'l' || suffix == 'f' || suffix == 'd')
				pos++;
			if (suffix == 'l')
				return Long.valueOf(Long.parseLong(digits));
			if (suffix == 'f')
				return Float.valueOf(Float.parseFloat(digits));
			if (suffix == 'd' || digits.indexOf('.') >= 0 || digits.toLowerCase().indexOf('e') >= 0)
				return Double.valueOf(Double.parseDouble(digits));
			return Integer.valueOf(Integer.parseInt(digits));
		} catch (NumberFormatException e) {
			throw new Exception("bad number: " + text.substring(start, pos));
		}
	}

	//////////////////////////
	// Names, fields and array elements
	//////////////////////////

	/**
	 * Java's order: a local variable or argument, a field of the frame's class (an instance field
	 * of this, or a static field), then a class in the module list.
	 */
	private Object name_value(String name) throws Exception {
		if (name.equals("this")) {
			if (frame.thisObject() == null)
				throw new Exception("no this in a static method");
			return frame.thisObject();
		}

		LocalVariable local = null;
		try {
			local = frame.visibleVariableByName(name);
		} catch (AbsentInformationException e) {
			// The class has no local variable table; its fields can still be read.
		}
		if (local != null)
			return java_value(frame.getValue(local));

		ReferenceType type = frame.location().declaringType();
		Field field = type.fieldByName(name);
		if (field != null)
			return field_value(type, frame.thisObject(), field);

		master_module_list_node module = mml.find_module_by_name(name);
		if (module != null && module.rclass != null)
			return module.rclass;
		throw new Exception("unknown name: " + name);
	}

	/**
	 * value.name: a static field of a class, the length of an array or a field of an object.
	 */
	private Object member(Object value, String name) throws Exception {
		if (value instanceof ArrayReference && name.equals("length"))
			return Integer.valueOf(((ArrayReference) value).length());
		if (value == null)
			throw new Exception("null object: no field " + name);

		ObjectReference object = null;
		ReferenceType type;
		if (value instanceof ReferenceType) {
			type = (ReferenceType) value;
		} else if (value instanceof ObjectReference) {
			object = (ObjectReference) value;
			type = object.referenceType();
		} else
			throw new Exception("not an object: " + value);

		Field field = type.fieldByName(name);
		if (field == null)
			throw new Exception("unknown field: " + name);
		return field_value(type, object, field);
	}

	private static Object field_value(ReferenceType type, ObjectReference object, Field field)
			throws Exception {
		if (field.isStatic())
			return java_value(type.getValue(field));
		if (object == null)
			throw new Exception("instance field " + field.name() + " without an object");
		return java_value(object.getValue(field));
	}

	private static Object element(Object array, Object index) throws Exception {
		if (array == null)
			throw new Exception("null array");
		if (!(array instanceof ArrayReference))
			throw new Exception("not an array: " + array);
		Number i = number(index);
		if (!(i instanceof Integer))
			throw new Exception("array index is not an int: " + index);

		ArrayReference a = (ArrayReference) array;
		if (i.intValue() < 0 || i.intValue() >= a.length())
			throw new Exception("index " + i + " out of bounds for length " + a.length());
		return java_value(a.getValue(i.intValue()));
	}

	/**
	 * A primitive value as its Java box; an object, an array or null as it is.
	 */
	private static Object java_value(Value v) {
		if (v instanceof BooleanValue)
			return Boolean.valueOf(((BooleanValue) v).value());
		if (v instanceof ByteValue)
			return Byte.valueOf(((ByteValue) v).value());
		if (v instanceof CharValue)
			return Character.valueOf(((CharValue) v).value());
		if (v instanceof ShortValue)
			return Short.valueOf(((ShortValue) v).value());
		if (v instanceof IntegerValue)
			return Integer.valueOf(((IntegerValue) v).value());
		if (v instanceof LongValue)
			return Long.valueOf(((LongValue) v).value());
		if (v instanceof FloatValue)
			return Float.valueOf(((FloatValue) v).value());
		if (v instanceof DoubleValue)
			return Double.valueOf(((DoubleValue) v).value());
		return v;
	}

	//////////////////////////
	// Java's numeric rules
	//////////////////////////

	/**
	 * Unary numeric promotion: byte, short and char become int.
	 */
	private static Number number(Object value) throws Exception {
		if (value instanceof Character)
			return Integer.valueOf(((Character) value).charValue());
		if (value instanceof Byte || value instanceof Short)
			return Integer.valueOf(((Number) value).intValue());
		if (value instanceof Number)
			return (Number) value;
		throw new Exception("not a number: " + value);
	}

	/**
	 * Binary numeric promotion: double, else float, else long, else int, which wraps as Java's
	 * int does. An int or long division by zero throws ArithmeticException.
	 */
	private static Object arithmetic(char op, Object left, Object right) throws Exception {
		Number a = number(left);
		Number b = number(right);

		if (a instanceof Double || b instanceof Double) {
			double x = a.doubleValue(), y = b.doubleValue();
			return Double.valueOf(op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : op == '/' ? x / y : x % y);
		}
		if (a instanceof Float || b instanceof Float) {
			float x = a.floatValue(), y = b.floatValue();
			return Float.valueOf(op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : op == '/' ? x / y : x % y);
		}
		if (a instanceof Long || b instanceof Long) {
			long x = a.longValue(), y = b.longValue();
			return Long.valueOf(op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : op == '/' ? x / y : x % y);
		}
		int x = a.intValue(), y = b.intValue();
		return Integer.valueOf(op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : op == '/' ? x / y : x % y);
	}

	private static boolean is_primitive_type(String name) {
		return name.equals("boolean") || name.equals("byte") || name.equals("char") || name.equals("short")
				|| name.equals("int") || name.equals("long") || name.equals("float") || name.equals("double");
	}

	/**
	 * Java's primitive conversions; a narrowing one keeps the low bits, so (short) of a long can
	 * change sign.
	 */
	private static Object cast(String type, Object value) throws Exception {
		if (type.equals("boolean")) {
			if (value instanceof Boolean)
				return value;
			throw new Exception("cannot cast " + value + " to boolean");
		}
		Number n = number(value);
		if (type.equals("byte"))
			return Byte.valueOf(n.byteValue());
		if (type.equals("char"))
			return Character.valueOf((char) n.intValue());
		if (type.equals("short"))
			return Short.valueOf(n.shortValue());
		if (type.equals("int"))
			return Integer.valueOf(n.intValue());
		if (type.equals("long"))
			return Long.valueOf(n.longValue());
		if (type.equals("float"))
			return Float.valueOf(n.floatValue());
		return Double.valueOf(n.doubleValue());
	}

	//////////////////////////
	// Scanning
	//////////////////////////

	private void skip_space() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private boolean accept(String token) {
		skip_space();
		if (!text.startsWith(token, pos))
			return false;
		pos += token.length();
		return true;
	}

	/**
	 * Takes the next character when it is one of these operators; returns it, or 0.
	 */
	private char operator(String operators) {
		skip_space();
		if (pos >= text.length() || operators.indexOf(text.charAt(pos)) < 0)
			return 0;
		return text.charAt(pos++);
	}

	private String identifier() {
		skip_space();
		int start = pos;
		if (pos < text.length() && Character.isJavaIdentifierStart(text.charAt(pos))) {
			while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos)))
				pos++;
		}
		return (pos > start) ? text.substring(start, pos) : null;
	}

	private Exception syntax_error() {
		return new Exception("syntax error at " + pos + " in: " + text);
	}
}
