/*
 * Collects the parts of a generated Java source file and joins them in finish into one public
 * class with a static main method. The parts are the package, the class and main Javadoc, the
 * imports, the thrown exceptions and the body lines. init supplies the names and comments, and
 * finish returns null unless a non-empty class name was given. addImport and addException return
 * the name that generated code should use for a type. Output uses CRLF line endings and four-space
 * indents.
 */
package com.melnerio.offcard.util;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class JavaCodeGenerationContext
    implements ICodeGenerationContext {
    /* constructors */

    public JavaCodeGenerationContext() {
        // A TreeSet with no comparator keeps exception names in natural String order and drops
        // duplicates, so the throws clause lists each name once, sorted.
        this._exceptions = new TreeSet();
        this._imports = new HashMap();
        this._sb = new StringBuffer();
    }

    /* implementation of ICodeGenerationContext */

    public void addCodeFragment(String codeFragment) {
        // Two levels (eight spaces), because fragment lines end up inside main, which is inside
        // the class; for example, "a\nb" becomes two indented lines, each ending in CRLF.
        String indent = getIndent(2);
        BufferedReader reader = new BufferedReader(new StringReader(codeFragment));
        try {
            for (String s = null; null != (s = reader.readLine()); ) {
                _sb.append(indent).append(s).append("\r\n");
            }
        } catch (Exception ex) {
        } finally {
            Util.close(reader);
        }
    }

    public String addException(Class exceptionType) {
        // The stored name may be fully qualified if another class already claimed the simple name.
        String result = this.addImport(exceptionType);
        this._exceptions.add(result);
        return result;
    }

    /**
     * The first class seen with a simple name claims it, and the same class returns the simple
     * name again. Any other class with that simple name gets its full name, with '$' turned into
     * '.' (Outer$Inner becomes pkg.Outer.Inner), and is not imported.
     */
    public String addImport(Class type) {
        String name = Legacy.getClassGetSimpleName(type);
        Class clazz = (Class) this._imports.get(name);
        if (clazz == null) {
            this._imports.put(name, type);
            return name;
        } else if (clazz == type) {
            return name;
        } else {
            return type.getName().replace('$', '.');
        }
    }

    public String finish() {
        if (this._className == null || this._className.length() == 0) {
            return null;
        }

        // write to target
        StringBuffer target = new StringBuffer();

        // write package
        if (this._packageName.length() > 0) {
            target.append("package ").append(this._packageName).append(";\r\n\r\n");
        }

        // write imports
        Set importTypes = new TreeSet(new ClassComparator());
        // Class is not Comparable, so ClassComparator orders the imports by full class name.
        importTypes.addAll(this._imports.values());
        for (Class c : (Set<Class>) importTypes) {
            target.append("import ").append(c.getName().replace('$', '.')).append(";\r\n");
        }
        target.append("\r\n");

        // write class comment and class name
        target.append(this._classComment);
        target.append("public class ").append(this._className).append(" {\r\n\r\n");

        // write main comment, main, exception handling, implementation and closing brackets
        target.append(this._mainComment);
        target.append(getIndent(1)).append("public static void main(String[] args)");
        // The first exception is written after " throws " and the rest after ", "; for example,
        // {"Exception", "IOException"} gives " throws Exception, IOException".
        Iterator i = this._exceptions.iterator();
        if (i.hasNext()) {
            String exceptionType = (String) i.next();
            target.append(" throws ").append(exceptionType);
        }
        while (i.hasNext()) {
            String exceptionType = (String) i.next();
            target.append(", ").append(exceptionType);
        }
        target.append(" {\r\n\r\n");
        // The accumulated fragments go in unchanged as main's body.
        target.append(this._sb);
        target.append(getIndent(1)).append("}\r\n\r\n}\r\n");

        return target.toString();
    }

    /**
     * Adds four spaces per level, so zero or a negative level gives an empty string.
     */
    public String getIndent(int indentLevel) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < indentLevel; i++) {
            sb.append("    ");
        }
        return sb.toString();
    }

    protected String getJavadocComment(String comment, int indentLevel) {
        String indent = getIndent(indentLevel);
        StringBuffer sb = new StringBuffer(indent).append("/**\r\n");
        if (comment != null) {
            BufferedReader reader = new BufferedReader(new StringReader(comment));
            try {
                for (String s = null; null != (s = reader.readLine()); ) {
                    sb.append(indent).append(" * ").append(s).append("\r\n");
                }
            } catch (Exception ex) {
            } finally {
                Util.close(reader);
            }
        }
        sb.append(indent).append(" */\r\n");
        return sb.toString();
    }

    public String getVariable() {
        return this._variable;
    }

    public void init(String packageName, String className, String classComment, String mainComment) {
        this._packageName = Util.assign(packageName);
        this._className = Util.assign(className);
        // Level 0 for the class, and level 1 for main, matching main's own indent in finish.
        this._classComment = getJavadocComment(classComment, 0);
        this._mainComment = getJavadocComment(mainComment, 1);
    }

    public void setVariable(String variable) {
        this._variable = variable;
    }

    /* fields */

    protected StringBuffer _sb;
    private String _classComment;
    private String _className;
    private Set _exceptions;
    /**
     * Maps each simple name to the Class that owns it.
     */
    private Map _imports;
    private String _mainComment;
    private String _packageName;
    private String _variable;

    /* inner classes */

    private class ClassComparator
        implements Comparator {
        public int compare(Object arg1, Object arg2) {
            Class c1 = (Class) arg1;
            Class c2 = (Class) arg2;
            return c1.getName().compareTo(c2.getName());
        }
    }
}
