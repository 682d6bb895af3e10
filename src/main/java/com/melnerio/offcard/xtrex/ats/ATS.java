/*
 * Evaluates requirement expressions for tests against three configured lists (required, not
 * allowed, not required) and supplies configured parameters, all held in static state. Every
 * public entry point first calls ensureInitialized, which loads the lists once through init and
 * afterwards rethrows any failure that init stored. requires checks that the names used are
 * declared on the current test's Requires chain or through UsedRequirements, removes whitespace
 * and hands the text to parseExpression. parseExpression collapses brackets recursively, then the
 * + and , operators, down to one TOP or BOTTOM character. When a reduced requirement set is
 * configured, a ReducedRequirementSetController is registered with the current test context before
 * evaluations and parameter lookups.
 */
package com.melnerio.offcard.xtrex.ats;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestAcceptor;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.LogUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Manager-class for handling test requirements. 
 * <p>
 * Annotate test classes with the {@link Requires}-annotation, and call {@link #requires(String)} 
 * within a test to evaluate a requirement expression against the configured requirement lists.
 */
public final class ATS {
	
	/**
	 * TOP and BOTTOM stand for an already evaluated true or false subterm inside the expression
	 * string; they are also tokenizer delimiters in parseExpression.
	 */
	private static final char TOP = '⊤';
	private static final char BOTTOM = '⊥';

	/**
	 * Resolved once through Reflector and used to read the element class of a TestElementAnchor.
	 */
	static final Method TEST_ELEMENT_ANCHOR_GET_ELEMENT_CLASS = Reflector.getAccessibleMethod(TestElementAnchor.class, "getElementClass");
	
	/**
	 * Stays null until init has filled every other list and the parameter map, so a non-null value
	 * is the lock-free signal that initialization is complete.
	 */
	static volatile HashSet<String> required = null;
	static HashSet<String> notAllowed = null;
	static HashSet<String> notRequired = null;
	static HashMap<String, String> parameters = null;
	/**
	 * Null means no reduced requirement set is configured; init creates it only when one of the
	 * reduced-set sections is present.
	 */
	static HashSet<String> reducedRequirementSet = null;
	/**
	 * Set either from the test context or by the ReducedRequirementSetController constructor,
	 * which refuses to create a second instance.
	 */
	static ReducedRequirementSetController reducedRequirementSetController = null;
	/**
	 * First failure thrown by init; ensureInitialized rethrows it on every later call instead of
	 * reading the configuration again.
	 */
	static Throwable initError = null;
	
	/**
	 * A seeded {@link java.util.Random}.
	 */
	public static Random randomSeeded = new Random(42);
	
	/**
	 * Throwing here blocks instantiation even through reflection, since the class offers only
	 * static members.
	 */
	private ATS() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Evaluates the requirement expression {@code name}.
	 * <p>
	 * A plain requirement name is {@code true} if it is listed in {@link #required} and {@code false}
	 * if it is listed in {@link #notAllowed} or {@link #notRequired}. A name prefixed with {@code #} is
	 * {@code true} only if it is listed in {@link #notAllowed}; a name prefixed with {@code ~} is
	 * {@code true} if it is listed in {@link #notAllowed} or {@link #notRequired}.
	 * Terms may be combined with {@code +} (and) and {@code ,} (or), where {@code +} binds stronger,
	 * and grouped by brackets. Whitespace is ignored.
	 * <p>
	 * An error is logged if a used requirement is not declared in any {@link Requires} or
	 * {@link UsedRequirements} annotation of the current test.
	 * 
	 * @param name the requirement expression
	 * @return the value of the expression
	 *         
	 * @throws IllegalArgumentException if a requirement is undefined or the expression has a syntax error
	 */
	public static boolean requires(String name) {
		
		ensureInitialized();
		
		LogUtil.logInvoke(ATS.class, "requires", name);
		
		try {
			// false selects the path that checks the names against the test's declarations and
			// logs an error for any undeclared name before evaluating.
			boolean result = requiresInternal(name, false);
			
			LogUtil.logInfo("@" + Requires.class.getSimpleName() + "(\"" + name + "\")=" + result);
			LogUtil.logInvocationResult(ATS.class, "requires", Boolean.valueOf(result));
			
			return result;
		} catch (RuntimeException e) {
			LogUtil.logInvocationCaught(ATS.class, "requires", e);
			throw e;
		} catch (Error e) {
			LogUtil.logInvocationCaught(ATS.class, "requires", e);
			throw e;
		}		
	}

	/**
	 * Returns {@code true} if no reduced requirement set is configured, or if at least one of the
	 * requirements named in {@code name} is part of the reduced requirement set.
	 * 
	 * @param name the requirement expression
	 * @return {@code true} if the requirement is present when running a reduced set, {@code false} otherwise
	 */
	public static boolean isInReducedRequirementSet(String name) {
		
		// Stays true when no reduced set is configured, so no test is excluded.
		boolean result= true;
		ensureInitialized();
		ensureReducedRequirementSetHandlingActive();
		if (reducedRequirementSet != null) {
			HashSet<String> testReq= new HashSet<String>();
			// Only bare names are compared, with operators, brackets and # or ~ prefixes ignored.
			// For example, "a+#b" yields {a, b}, and the result is true if either one is in the
			// reduced set, whatever the expression would evaluate to.
			addToSet(testReq, name);
			testReq.retainAll(reducedRequirementSet);
			result= !testReq.isEmpty();
		}
		return result;
	}
	
	/**
	 * Returns the configured ATS parameter with the given name.
	 * 
	 * @param	name name of the parameter
	 * @return the parameter value
	 * @throws IllegalArgumentException if the parameter is not defined
	 */
	public static String getParameter(String name) {
		
		ensureInitialized();
		ensureReducedRequirementSetHandlingActive();
		
		LogUtil.logInvoke(ATS.class, "getParameter", name);
		
		try {
			// A name absent from the map returns null, which is turned into an
			// IllegalArgumentException.
			String value = parameters.get(name);
			if (value == null) {
				throw new IllegalArgumentException("unknown ATS parameter: '" + name + "'");
			}
			LogUtil.logInfo("ATS-Parameter " + name + '=' + value);
			LogUtil.logInvocationResult(ATS.class, "getParameter", value);
			return value;
		} catch (RuntimeException e) {
			LogUtil.logInvocationCaught(ATS.class, "getParameter", e);
			throw e;
		} catch (Error e) {
			LogUtil.logInvocationCaught(ATS.class, "getParameter", e);
			throw e;
		}
	}
	
	/**
	 * Returns the configured ATS parameter with the given name or the provided default value.
	 * A warning is logged if the default value is used.
	 * 
	 * @see ATS#getParameter(String)
	 * 
	 * @param name name of the parameter
	 * @param defaultValue to be returned if and only if {@code name} was not found
	 * 
	 * @return Parameter setting or the provided default value
	 */
	public static String getParameterWithDefault(String name, String defaultValue) {

		ensureInitialized();
		ensureReducedRequirementSetHandlingActive();
		
		LogUtil.logInvoke(ATS.class, "getParameterWithDefault", name, defaultValue);

		try {
			String value = parameters.get(name);
			// The default is used, and a warning logged, only when the lookup returns null.
			if (value == null) {
				value = defaultValue;
				LogUtil.logWarning("ATS-Parameter " + name + " not found, using default value " + LogUtil.toString(value));
			}
			LogUtil.logInvocationResult(ATS.class, "getParameterWithDefault", value);
			return value;
		} catch (RuntimeException e) {
			LogUtil.logInvocationCaught(ATS.class, "getParameterWithDefault", e);
			throw e;
		} catch (Error e) {
			LogUtil.logInvocationCaught(ATS.class, "getParameterWithDefault", e);
			throw e;
		}
	}
	
	//---------------------------------------------------------------------
	// Initialization
	//---------------------------------------------------------------------
	static void ensureInitialized() {
		// init stores only a RuntimeException or an Error, so these two casts cover every stored
		// value.
		if (initError != null) {
			if (initError instanceof RuntimeException) {
				throw (RuntimeException)initError;
			}
			if (initError instanceof Error) {
				throw (Error)initError;
			}
		}
		// This check takes no lock; init repeats it under its own locks, so concurrent first calls
		// load the configuration only once.
		if (required == null) {
			Configuration configuration = TRex.getCurrentTestRun().getConfiguration();
			// The acceptor's section is named from the simple class names, i.e.
			// "TestAcceptor/RequiresAcceptor".
			ConfigSection config = configuration.getSection(TestAcceptor.class.getSimpleName() + "/" + RequiresAcceptor.class.getSimpleName()); 
			init(config, configuration);
		}
	}

	/**
	 * Does nothing without a reduced set. Otherwise it reuses a controller found in the context or
	 * creates one, then adds it only if absent, so repeated calls never register it twice.
	 */
	private static void ensureReducedRequirementSetHandlingActive() {
		if (reducedRequirementSet != null) {
			TestContext context = TRex.getCurrentTestRun().getContext();
			if (reducedRequirementSetController == null) {
				reducedRequirementSetController = context.getTestMonitor(ReducedRequirementSetController.class);
			}
			if (reducedRequirementSetController == null) {
				reducedRequirementSetController = new ReducedRequirementSetController();
			}
			if (!context.isTestMonitorPresent(reducedRequirementSetController)) {
				context.addTestMonitor(reducedRequirementSetController);
			}
		}
	}

	
	static synchronized void init(ConfigSection section, Configuration configuration) {
		// Second null check, now under the lock, because another thread may have finished init
		// after this caller's unlocked check.
		if (required == null) {
			try {
				// With SupportClassicATS (default true), the unprefixed sections "required", "not
				// allowed" and so on are merged in first; SectionPrefix defaults to the simple
				// class name and yields sections such as "<prefix>/Required".
				boolean supportClassicATS = section.getValue("SupportClassicATS", true);
				String sectionPrefix = section.getValue("SectionPrefix", ATS.class.getSimpleName());
				synchronized (TRex.class) {
					// A local set shadows the field, so ATS.required stays null until every other
					// list is built and it is published last.
					HashSet<String> required = new HashSet<String>();
					if (supportClassicATS) {
						for (String s : configuration.getSection("required")) {
					        // A duplicate entry is only warned about and keeps a single copy in
					        // the set.
					        if (!required.add(s)) {
					            LogUtil.logWarning("requirement \"" + s + "\" is listed twice as being 'required'");
					        }
					    }
					}
					for (String s : configuration.getSection(sectionPrefix + "/Required")) {
				        if (!required.add(s)) {
				            LogUtil.logWarning("requirement \"" + s + "\" is listed twice as being 'required'");
				        }
				    }
					
					notAllowed = new HashSet<String>();
					if (supportClassicATS) {
						for (String s : configuration.getSection("not allowed")) {
					        if (!notAllowed.add(s)) {
					            LogUtil.logWarning("requirement \"" + s + "\" is listed twice as being 'not allowed'");
					        }
					    }
					}
					for (String s : configuration.getSection(sectionPrefix + "/NotAllowed")) {
						if (!notAllowed.add(s)) {
					    	LogUtil.logWarning("requirement \"" + s + "\" is listed twice as being 'not allowed'");
						}
					}
					
					notRequired = new HashSet<String>();
					if (supportClassicATS) {
						for (String s : configuration.getSection("not required")) {
					        if (!notRequired.add(s)) {
					            LogUtil.logWarning("requirement \"" + s + "\" is listed twice as being 'not required'");
					        }
					    }
					}
					for (String s : configuration.getSection(sectionPrefix + "/NotRequired")) {
				        if (!notRequired.add(s)) {
				            LogUtil.logWarning("requirement \"" + s + "\" is listed twice as being 'not required'");
				        }
				    }
					
					// Conflicts are logged but do not stop initialization, and each conflict is
					// reported from both lists. A name in both required and not allowed evaluates
					// as true plain (required is checked first in parseExpression) and also true
					// with # (not allowed is checked first there).
					for (String s : required) {
						if (notAllowed.contains(s)) {
							LogUtil.logError("requirement \"" + s + "\" is listed twice, both as being 'required' and as being 'not allowed'");
						}
						if (notRequired.contains(s)) {
							LogUtil.logError("requirement \"" + s + "\" is listed twice, both as being 'required' and as being 'not required'");
						}
					}
					for (String s : notAllowed) {
						if (required.contains(s)) {
							LogUtil.logError("requirement \"" + s + "\" is listed twice, both as being 'required' and as being 'not allowed'");
						}
						if (notRequired.contains(s)) {
							LogUtil.logError("requirement \"" + s + "\" is listed twice, both as being 'not allowed' and as being 'not required'");
						}
					}
					for (String s : notRequired) {
						if (notAllowed.contains(s)) {
							LogUtil.logError("requirement \"" + s + "\" is listed twice, both as being 'not allowed' and as being 'not required'");
						}
						if (required.contains(s)) {
							LogUtil.logError("requirement \"" + s + "\" is listed twice, both as being 'required' and as being 'not required'");
						}
					}
					
					// The reduced set is created unless both the classic and the prefixed sections
					// report isSynthetic; otherwise it stays null, meaning no reduction.
					if (!configuration.getSection("reduced requirement set").isSynthetic() || !configuration.getSection(sectionPrefix + "/ReducedRequirementSet").isSynthetic()) {
						reducedRequirementSet = new HashSet<String>();
						if (supportClassicATS) {
							for (String s : configuration.getSection("reduced requirement set")) {
								if (!reducedRequirementSet.add(s)) {
									LogUtil.logWarning("requirement \"" + s + "\" is listed twice in 'reduced requirement set'");
								}
							}
						}
						for (String s : configuration.getSection(sectionPrefix + "/ReducedRequirementSet")) {
							if (!reducedRequirementSet.add(s)) {
								LogUtil.logWarning("requirement \"" + s + "\" is listed twice as being 'reduced requirement set'");
							}
						}
						// Names in the reduced set that appear in none of the three lists are
						// logged as errors but kept.
						for (String s : reducedRequirementSet) {
							if (!required.contains(s) && ! notAllowed.contains(s) && ! notRequired.contains(s)) {
								LogUtil.logError("requirement \"" + s + "\" is listed in 'reduced requirement set', but neither as being 'required', 'not allowed', or 'not required'");
							}
						}
					}

					// Prefixed parameters are put after the classic ones, so a key present in both
					// sections takes the prefixed value.
					parameters = new HashMap<String, String>();
					if (supportClassicATS) {
						ConfigSection testSpecParameterSection = configuration.getSection("parameters");
						for (String key : testSpecParameterSection.getKeys()) {
							parameters.put(key, testSpecParameterSection.getValue(key));
						}
					}
					ConfigSection configParameterSection = configuration.getSection(sectionPrefix + "/Parameters");
					for (String key : configParameterSection.getKeys()) {
						parameters.put(key, configParameterSection.getValue(key));
					}
					// Published last, so a non-null required means all lists are filled.
					ATS.required = required;
				}
			} catch (RuntimeException ex) {
				// Stored before rethrowing so that later ensureInitialized calls fail the same
				// way.
				initError = ex;
				throw ex;
			} catch (Error er) {
				initError = er;
				throw er;
			}
		}
	}
	
	//---------------------------------------------------------------------
	// Support for @Requires-annotation
	//---------------------------------------------------------------------
	@SuppressWarnings("null")
	static boolean requiresInternal(String name, boolean isCheckedByAcceptor) {
		// Collects the expression with all whitespace removed.
		StringBuilder sb = new StringBuilder(name.length());
		
		ensureReducedRequirementSetHandlingActive();
		
		// When the acceptor evaluates, the current-test declaration check and its logging are
		// skipped and only the expression is evaluated.
		if (!isCheckedByAcceptor) {
			TestContext context = TRex.getCurrentTestRun().getContext();
			
			TestElementAnchor eA = context.getCurrentTest();
			
			HashSet<String> requirementNames = new HashSet<String>();
			HashSet<String> declaredNames = new HashSet<String>();
			HashSet<String> classesAlreadyHandled = new HashSet<String>();

			Class<?> elementClass = (Class<?>)Reflector.invoke(TEST_ELEMENT_ANCHOR_GET_ELEMENT_CLASS, eA);

			addToSet(requirementNames, name);
			// Walks from the current test up through its parents, gathering every name in their
			// Requires values as declared.
			while (eA != null) {
		        Requires r = eA.getElementAnnotation(Requires.class);
		        if (r != null) {
		        	addToSet(declaredNames, r.value());
		        }
				eA = eA.getParent();
			}
			collectUsedRequirements(declaredNames, classesAlreadyHandled, elementClass);
			// Only one undeclared name is reported (the first in HashSet iteration order), and
			// evaluation still proceeds; the error is logged, not thrown.
			if (!declaredNames.containsAll(requirementNames)) {
				requirementNames.removeAll(declaredNames);
				LogUtil.logError("requirement \"" + requirementNames.iterator().next() + "\" is not declared in any @" + Requires.class.getSimpleName() + " or @" + UsedRequirements.class.getSimpleName() + " on " + context.getCurrentTest().getPlainElementName());
			}
		}
		
		// Splitting on single whitespace characters and rejoining removes every blank, e.g. "a +
		// (b, c)" becomes "a+(b,c)"; empty pieces from runs of blanks add nothing.
		for (String s : name.split("\\s")) {
			sb.append(s);
		}
		return parseExpression(sb.toString(), name);
	}
	
	/**
	 * Replaces brackets, operators and prefixes with blanks and adds each remaining word, e.g.
	 * "(a+#b),~c" adds a, b and c; duplicates collapse in the set.
	 */
	static void addToSet(HashSet<String> dest, String expression) {
		for (String s : expression.replaceAll("[()+,#~]", " ").split("\\s+")) {
			if (s.trim().length() > 0) {
				dest.add(s.trim());
			}
		}
	}
	
	/**
	 * Recursion follows classesUsingATS, methodsUsingATS and then the superclass chain until null;
	 * recording each class name first stops cycles and repeated visits.
	 */
	static void collectUsedRequirements(HashSet<String> dest, HashSet<String> classesAlreadyHandled, Class<?> clazz) {
		if ((clazz != null) && !classesAlreadyHandled.contains(clazz.getName())) {
			classesAlreadyHandled.add(clazz.getName());

			UsedRequirements ur = clazz.getAnnotation(UsedRequirements.class);
	        if (ur != null) {
	        	String[] items = ur.value();
	        	for (String item : items) {
	        		addToSet(dest, item);
	        	}
	        	Class<?>[] classes = ur.classesUsingATS();
	        	for (Class<?> c : classes) {
	        		collectUsedRequirements(dest, classesAlreadyHandled, c);
	        	}
	        	MethodUsingATS[] methods = ur.methodsUsingATS();
	        	for (MethodUsingATS m : methods) {
	        		collectUsedRequirements(dest, classesAlreadyHandled, m.clazz(), m.method());
	        	}
	        }
	        collectUsedRequirements(dest, classesAlreadyHandled, clazz.getSuperclass());
		}
	}
	/**
	 * The key "Class..method" shares the visited set with plain class names. Every declared method
	 * with that name, so all overloads, is inspected, and the same method name is then looked up
	 * in the superclass.
	 */
	private static void collectUsedRequirements(HashSet<String> dest, HashSet<String> classesAlreadyHandled, Class<?> clazz, String methodName) {
		if (clazz == null) {
			return;
		}
		final String key = clazz.getName() + ".." + methodName;
		if (classesAlreadyHandled.contains(key)) {
			return;
		}
		classesAlreadyHandled.add(key);
		
		Method[] methods = clazz.getDeclaredMethods();
        for (Method m : methods) {
        	if (m.getName().equals(methodName)) {
				UsedRequirements ur = m.getAnnotation(UsedRequirements.class);
		        if (ur != null) {
		        	String[] items = ur.value();
		        	for (String item : items) {
		        		addToSet(dest, item);
		        	}
		        	Class<?>[] classes = ur.classesUsingATS();
		        	for (Class<?> c : classes) {
		        		collectUsedRequirements(dest, classesAlreadyHandled, c);
		        	}
		        	MethodUsingATS[] methodz = ur.methodsUsingATS();
		        	for (MethodUsingATS ms : methodz) {
		        		collectUsedRequirements(dest, classesAlreadyHandled, ms.clazz(), ms.method());
		        	}
		        }
        	}
        }
        collectUsedRequirements(dest, classesAlreadyHandled, clazz.getSuperclass(), methodName);
	}
	
	/**
	 * Takes the last '(' and the first ')' after it, which is always an innermost bracket pair,
	 * evaluates its content recursively and replaces it with TOP or BOTTOM, until no '(' remains.
	 * A stray ')' with no '(' stays in a token and fails as an undefined requirement.
	 */
	private static boolean parseExpression(final String expressionUnparsed, final String origExpression) {
		int a, b;
		String str = expressionUnparsed;
		while ((a = str.lastIndexOf('(')) >= 0) {
			b = str.indexOf(')', a);
			if (b < 0) {
				throw new IllegalArgumentException("bracket mismatch in expression '" + origExpression + "'");
			}
			str = str.substring(0, a) + (parseExpression(str.substring(a+1, b), origExpression) ? TOP : BOTTOM) + str.substring(b+1);
		}
		// Delimiters are returned as tokens, so every other token is a requirement name, possibly
		// prefixed with # or ~.
		StringTokenizer st = new StringTokenizer(str, "+,⊤⊥", true);
		StringBuilder sb = new StringBuilder(str.length());
		while (st.hasMoreTokens()) {
			String s = st.nextToken(); 
			// Only a one-character token can be an operator or a marker; longer tokens are names.
			char c = (s.length() == 1) ? s.charAt(0) : 0;
			if ((c == '+') || (c == ',') || (c == TOP) || (c == BOTTOM)) {
				sb.append(c);
			} else if (s.startsWith("#")) {
				s = s.substring(1);
				if (notAllowed.contains(s)) {
					sb.append(TOP);
				} else if (required.contains(s) || notRequired.contains(s)) {
					sb.append(BOTTOM);
				} else {
					throw new IllegalArgumentException("undefined requirement '" + s + "' in expression '" + origExpression + "'");
				}
			} else if (s.startsWith("~")) {
				s = s.substring(1);
				if (notAllowed.contains(s) || notRequired.contains(s)) {
					sb.append(TOP);
				} else if (required.contains(s)) {
					sb.append(BOTTOM);
				} else {
					throw new IllegalArgumentException("undefined requirement '" + s + "' in expression '" + origExpression + "'");
				}
			} else if (required.contains(s)) {
				sb.append(TOP);
			} else if (notAllowed.contains(s) || notRequired.contains(s)) {
				sb.append(BOTTOM);
			} else {
				throw new IllegalArgumentException("undefined requirement '" + s + "' in expression '" + origExpression + "'");
			}
		}
		str = sb.toString();
		// Reducing every + before any , makes + bind stronger. With a and c required and b not
		// required, "a+b,c" becomes "⊤+⊥,⊤", then "⊥,⊤", then "⊤".
		while ((a = str.lastIndexOf('+')) >= 0) {
			if (a == 0) {
				throw new IllegalArgumentException("incorrectly starting with '+' in expression '" + origExpression + "'");
			}
			if (a == str.length() - 1) {
				throw new IllegalArgumentException("incorrectly terminating with '+' in expression '" + origExpression + "'");
			}
			char before = str.charAt(a-1);
			char after = str.charAt(a+1);
			if ((before != TOP) && (before != BOTTOM)) {
				throw new IllegalArgumentException("incorrect '" + before + "' before '+' in expression '" + origExpression + "'");
			}
			if ((after != TOP) && (after != BOTTOM)) {
				throw new IllegalArgumentException("incorrect '" + after + "' after '+' in expression '" + origExpression + "'");
			}
			char merged = ((before == TOP) && (after == TOP)) ? TOP : BOTTOM;
			str = str.substring(0, a-1) + merged + str.substring(a+2); 
		}
		while ((a = str.lastIndexOf(',')) >= 0) {
			if (a == 0) {
				throw new IllegalArgumentException("incorrectly starting with ',' in expression '" + origExpression + "'");
			}
			if (a == str.length() - 1) {
				throw new IllegalArgumentException("incorrectly terminating with ',' in expression '" + origExpression + "'");
			}
			char before = str.charAt(a-1);
			char after = str.charAt(a+1);
			if ((before != TOP) && (before != BOTTOM)) {
				throw new IllegalArgumentException("incorrect '" + before + "' before ',' in expression '" + origExpression + "'");
			}
			if ((after != TOP) && (after != BOTTOM)) {
				throw new IllegalArgumentException("incorrect '" + after + "' after ',' in expression '" + origExpression + "'");
			}
			char merged = ((before == TOP) || (after == TOP)) ? TOP : BOTTOM;
			str = str.substring(0, a-1) + merged + str.substring(a+2); 
		}
		// After reduction exactly one marker must remain. An empty expression, such as the content
		// of "()", or adjacent groups like "(a)(b)" that leave "⊤⊤", fail here.
		if (str.length() != 1) {
			throw new IllegalArgumentException("syntax error in expression '" + origExpression + "'");
		}
		boolean result = false;
		switch (str.charAt(0)) {
			case TOP: result = true; break;
			case BOTTOM: result = false; break;
			default : throw new IllegalArgumentException("syntax error in expression '" + origExpression + "'");
		}
		return result;
	}
	
	
}
