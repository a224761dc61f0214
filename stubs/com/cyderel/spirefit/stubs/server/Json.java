/*
 * Part of the local stand-in for the app's REST server (which can't be had): a small JSON reader
 * and writer. Objects become LinkedHashMap, arrays ArrayList, integral numbers Long, others Double.
 */
package com.cyderel.spirefit.stubs.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private Json() {}

	static Object parse(String s) {
		if (s == null || s.isBlank()) return null;
		Reader r = new Reader(s);
		Object v = r.value();
		r.ws();
		if (r.i < s.length()) throw new IllegalArgumentException("Trailing data at " + r.i);
		return v;
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o == null) b.append("null");
		else if (o instanceof String) quote(b, (String) o);
		else if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d)) b.append((long) d); else b.append(d);
		} else if (o instanceof Number || o instanceof Boolean) b.append(o);
		else if (o instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) b.append(',');
				first = false;
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (o instanceof Collection) {
			b.append('[');
			boolean first = true;
			for (Object e : (Collection<?>) o) {
				if (!first) b.append(',');
				first = false;
				write(b, e);
			}
			b.append(']');
		} else quote(b, o.toString());
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
			}
		}
		b.append('"');
	}

	private static final class Reader {
		final String s;
		int i;

		Reader(String s) { this.s = s; }

		void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

		IllegalArgumentException err(String m) { return new IllegalArgumentException(m + " at " + i); }

		Object value() {
			ws();
			if (i >= s.length()) throw err("Unexpected end");
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (s.charAt(i) == '}') { i++; return m; }
				while (true) {
					ws();
					if (s.charAt(i) != '"') throw err("Expected key");
					String k = string();
					ws();
					if (s.charAt(i++) != ':') throw err("Expected ':'");
					m.put(k, value());
					ws();
					char d = s.charAt(i++);
					if (d == '}') return m;
					if (d != ',') throw err("Expected ',' or '}'");
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == ']') { i++; return l; }
				while (true) {
					l.add(value());
					ws();
					char d = s.charAt(i++);
					if (d == ']') return l;
					if (d != ',') throw err("Expected ',' or ']'");
				}
			}
			if (c == '"') return string();
			if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
			if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
			if (s.startsWith("null", i)) { i += 4; return null; }
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String n = s.substring(st, i);
			if (n.isEmpty()) throw err("Unexpected character");
			if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) return Long.parseLong(n);
			return Double.parseDouble(n);
		}

		String string() {
			StringBuilder b = new StringBuilder();
			i++;
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') return b.toString();
				if (c != '\\') { b.append(c); continue; }
				char e = s.charAt(i++);
				switch (e) {
					case 'n': b.append('\n'); break;
					case 'r': b.append('\r'); break;
					case 't': b.append('\t'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(e);
				}
			}
		}
	}
}
