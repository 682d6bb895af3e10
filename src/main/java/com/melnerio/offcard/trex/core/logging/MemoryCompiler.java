/*
 * Compiles one Java source string in memory with the system Java compiler and returns the bytes of
 * the class file it writes, or null when no compiler is present or compilation fails, logging the
 * reason. The type name for the source's URI comes from getClassName, which strips escapes, quoted
 * strings and comments and then scans the remaining words for the package and the first type
 * keyword. MemoryJavaFileManager forwards every request to the standard file manager, except that
 * class output goes into an in-memory buffer. compile reads that buffer through getOutput once the
 * task succeeds.
 */
package com.melnerio.offcard.trex.core.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.ForwardingJavaFileObject;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public final class MemoryCompiler {

	// prevent instantiation of this accessory class
	private MemoryCompiler() {
	}

	public static byte[] compile(String source, String... options) {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null) {
			LogUtil.logError("no Java compiler found (make sure we are running in a JDK environment, not in a JRE environment)");
			return null;
		}
		StringWriter writer = new StringWriter();
		StringSource sources = new StringSource(getClassName(source), source);
		MemoryJavaFileManager manager = new MemoryJavaFileManager(compiler);
		// Diagnostics go to the writer, and the only compilation unit is the in-memory source.
		if (compiler.getTask(writer, manager, null, Arrays.asList(options), null, Arrays.asList(sources)).call()) {
			return manager.getOutput();
		} else {
			// The URI scheme prefix that StringSource adds is removed, so messages show a plain
			// path such as com/x/Foo.java.
			LogUtil.logError("compiler error(s):\n" + writer.toString().replaceAll("string://", ""));
		}
		return null;
	}

	private static String getClassName(String source) {
		// removes escape sequences, quoted strings, multi-line comments and
		// single-line comments before scanning for the package and class name

		int pos;
		// Each backslash is dropped together with the character after it, so an escaped quote
		// cannot end a string early; for example "a\"b" becomes "ab". A backslash in the last
		// position is left in place.
		while ((pos = source.indexOf('\\')) >= 0 && pos < source.length() - 1) {
			source = source.substring(0, pos) + source.substring(pos + 2);
		}

		int quotedStringStartPos = source.indexOf('\"');
		int multiLineCommentStartPos = source.indexOf("/*");
		int singleLineCommentStartPos = source.indexOf("//");
		int quotedStringEndPos;
		while (quotedStringStartPos >= 0 || multiLineCommentStartPos >= 0 || singleLineCommentStartPos >= 0) {
			// Missing markers become Integer.MAX_VALUE, so the comparisons below pick whichever
			// construct starts first.
			if (quotedStringStartPos < 0) quotedStringStartPos = Integer.MAX_VALUE;
			if (multiLineCommentStartPos < 0) multiLineCommentStartPos = Integer.MAX_VALUE;
			if (singleLineCommentStartPos < 0) singleLineCommentStartPos = Integer.MAX_VALUE;
			if (quotedStringStartPos >= 0 && quotedStringStartPos < Math.min(multiLineCommentStartPos, singleLineCommentStartPos)) {
				quotedStringEndPos = source.indexOf('\"', quotedStringStartPos + 1);
				// An unterminated string is cut up to the end of the source.
				if (quotedStringEndPos < 0) quotedStringEndPos = source.length();
				else quotedStringEndPos++; // drop the closing quote as well
				source = source.substring(0, quotedStringStartPos) + source.substring(quotedStringEndPos);
			} else if (multiLineCommentStartPos >= 0 && multiLineCommentStartPos < singleLineCommentStartPos) {
				quotedStringEndPos = source.indexOf("*/", multiLineCommentStartPos + 1);
				// The cut runs from the comment's opening marker to the index where the closing
				// marker is found, or to the end if there is none.
				if (quotedStringEndPos < 0) quotedStringEndPos = source.length();
				source = source.substring(0, multiLineCommentStartPos) + source.substring(quotedStringEndPos);
			} else {
				// The newline is kept so that the words on either side are still split apart.
				quotedStringEndPos = source.indexOf('\n', singleLineCommentStartPos + 1);
				if (quotedStringEndPos < 0) quotedStringEndPos = source.length();
				source = source.substring(0, singleLineCommentStartPos) + source.substring(quotedStringEndPos);
			}
			// The source has changed, so every search starts again from its beginning.
			quotedStringStartPos = source.indexOf('\"');
			multiLineCommentStartPos = source.indexOf("/*");
			singleLineCommentStartPos = source.indexOf("//");
		}

		// Scanning stops at the first standalone "{", and only the first type keyword names the
		// class, so names inside the class body are ignored.
		String[] words = source.split("\\s");
		String packageName = null;
		String className = null;
		for (int i = 0; i < words.length; ++i) {
			// Setting the index past the end stops the loop.
			if ("{".equals(words[i])) {
				i = words.length;
			} else if ("package".equals(words[i])) {
				// The word after the keyword is the name; a trailing semicolon, as in "com.x;", is
				// removed.
				packageName = words[++i];
				if (packageName.endsWith(";")) {
					packageName = packageName.substring(0, packageName.length() - 1);
				}
			} else if (className == null && ("class".equals(words[i]) || "interface".equals(words[i]) || "enum".equals(words[i]) || "record".equals(words[i]))) {
				// Generic, record or brace suffixes are cut off, so "Foo<T>{" and "Foo{" both
				// yield "Foo".
				className = words[++i].split("[{<(]")[0];
			}
		}

		// For example, package com.x and class Foo give "com.x.Foo".
		return packageName != null? packageName + '.' + className: className;
	}

	static final class StringSource extends SimpleJavaFileObject {

		final String src;

		StringSource(String className, String src) {
			super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
			this.src = src;
		}

		@Override
		public CharSequence getCharContent(boolean ignoreEncodingErrors) {
			return src;
		}

		@Override
		public String toString() {
			return toUri().toString();
		}
	}

	static final class MemoryJavaFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {

		private ByteArrayOutputStream baos;

		MemoryJavaFileManager(JavaCompiler c) {
			// Passing null uses the default diagnostic listener, locale and charset.
			super(c.getStandardFileManager(null, null, null));
		}

		@Override
		public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String className, JavaFileObject.Kind kind, FileObject sibling) throws IOException {
			// The real output file object is wrapped, so every call except openOutputStream is
			// still delegated.
			return new ForwardingJavaFileObject<JavaFileObject>(super.getJavaFileForOutput(location, className, kind, sibling)) {
				@Override
				public OutputStream openOutputStream() {
					// Each stream opened replaces the buffer, which starts at 65536 bytes (1024 <<
					// 6), so getOutput returns only the class file that was written last.
					return baos = new ByteArrayOutputStream(1024 << 6);
				}
			};
		}

		byte[] getOutput() {
			// If no output was written, an empty array is returned. The buffer is then cleared, so
			// a second call also gets an empty array.
			byte[] bytecode = baos != null ? baos.toByteArray() : new byte[0];
			baos = null;
			return bytecode;
		}
	}

}
