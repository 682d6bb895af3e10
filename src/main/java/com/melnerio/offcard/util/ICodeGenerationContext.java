/*
 * Declares the context that IProperties.toSourceCode writes into: indentation, imports,
 * exceptions, code fragments, a current variable name, and init and finish calls.
 */
package com.melnerio.offcard.util;

public interface ICodeGenerationContext {
  
  String getIndent(int levels);
  
  void addCodeFragment(String codeFragment_);

  String addException(Class class_);

  String addImport(Class class_);

  String getVariable();

  void setVariable(String variable_);

  void init(String packageName_, String className_, String classModifiers_, String implementedType_);

  String finish();
}
