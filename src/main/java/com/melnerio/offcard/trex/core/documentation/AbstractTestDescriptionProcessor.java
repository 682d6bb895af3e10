/*
 * Annotation processor that gathers documentation for test classes during compilation and hands it
 * to a subclass. In rounds that carry root elements, each type assignable to TestCase,
 * TestScenario or TestPreparation, and recursively each such nested type, becomes a Collector
 * holding its name, IDs, @Description texts, requirements, references and authors. Collectors
 * accumulate in the descriptions field across rounds. In a round without root elements they become
 * TestDescription objects, sorted by NAME, and are passed to processTestDescriptions, after which
 * the field is cleared.
 */
package com.melnerio.offcard.trex.core.documentation;

import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.TestPreparation;
import com.melnerio.offcard.trex.core.TestScenario;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;

@SupportedAnnotationTypes({"*"})
@SupportedSourceVersion(SourceVersion.RELEASE_6)
public abstract class AbstractTestDescriptionProcessor extends AbstractProcessor
{
	protected AbstractTestDescriptionProcessor()
	{
	}

	// Declaring "*" keeps the processor called for sources carrying no annotations, so plain test
	// classes are still collected.
	@Override
	public final Set<String> getSupportedAnnotationTypes()
	{
		Set<String> supportedTypes = new HashSet<String>();
		supportedTypes.add("*");
		return Collections.unmodifiableSet(supportedTypes);
	}

	// Uses the version from a @SupportedSourceVersion that the runtime class reports, and
	// otherwise falls back to RELEASE_6.
	@Override
	public SourceVersion getSupportedSourceVersion()
	{
		return this.getClass().isAnnotationPresent(SupportedSourceVersion.class) ? super.getSupportedSourceVersion() : SourceVersion.RELEASE_6;
	}

	@Override
	public final boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnvironment)
	{
		// True whenever the round delivers root elements; a round with none takes the branch that
		// emits the collected descriptions.
		final boolean lastPass = roundEnvironment.getRootElements().size() > 0;

		if (lastPass == false)
		{
			// Ordered and deduplicated by the NAME item, the qualified class name, so of two
			// collectors with equal names only the first added is kept.
			Set<TestDescription> sortedTestDescriptions = new TreeSet<TestDescription>(new Comparator<TestDescription>()
			{
				@Override
				public int compare(TestDescription o1, TestDescription o2)
				{
					return o1.getDescription(DescriptionType.NAME).compareTo(o2.getDescription(DescriptionType.NAME));
				}
			});

			for (Collector collector : this.descriptions)
			{
				TestDescription td = new TestDescription(collector.testType,
				                                         collector.descItems,
				                                         collector.reqs,
				                                         collector.refs,
				                                         collector.author,
				                                         collector.authors,
				                                         null);
				sortedTestDescriptions.add(td);
			}

			// Clearing drops the collectors, so a later collecting round starts a fresh set.
			this.descriptions = null;
			// Subclasses get an unmodifiable view in ascending name order.
			this.processTestDescriptions(Collections.unmodifiableSet(sortedTestDescriptions));
		}
		else
		{
			// The marker types are resolved through this compilation's element utilities, so test
			// classes are matched by type assignability rather than by name.
			TypeMirror testCaseType = this.processingEnv.getElementUtils().getTypeElement(TestCase.class.getName()).asType();
			TypeMirror testScenarioType = this.processingEnv.getElementUtils().getTypeElement(TestScenario.class.getName()).asType();
			TypeMirror testPreparationType = this.processingEnv.getElementUtils().getTypeElement(TestPreparation.class.getName()).asType();

			if (this.descriptions == null)
			{
				this.descriptions = new HashSet<Collector>();
			}

			// Only root types are checked here; nested test types are reached through the
			// recursion in the process* methods.
			for (Element element : roundEnvironment.getRootElements())
			{
				if (element instanceof TypeElement)
				{
					TypeMirror elementType = element.asType();

					// The checks run in this order, so a type assignable to both TestCase and
					// TestScenario is recorded once, as a case.
					if (this.processingEnv.getTypeUtils().isAssignable(elementType, testCaseType))
					{
						this.descriptions.add(processTestCase((TypeElement) element));
					}
					else if (this.processingEnv.getTypeUtils().isAssignable(elementType, testScenarioType))
					{
						this.descriptions.add(processTestScenario((TypeElement) element));
					}
					else if (this.processingEnv.getTypeUtils().isAssignable(elementType, testPreparationType))
					{
						this.descriptions.add(processTestPreparation((TypeElement) element));
					}
				}
			}
		}

		// Returning false leaves every annotation unclaimed, so other processors still see them.
		return false;
	}

	// Receives the finished, name-sorted set; implementations decide how to render or store it.
	protected abstract void processTestDescriptions(Set<TestDescription> descriptions);

	// Builds a CASE collector from the shared items of processTestElement, the class @Description
	// as TEST_CASE, and the @Description of zero-argument focus() and verification() methods;
	// overloads with parameters are skipped.
	private Collector processTestCase(TypeElement element)
	{
		Collector c = this.processTestElement(element);

		TypeMirror testCaseType = this.processingEnv.getElementUtils().getTypeElement(TestCase.class.getName()).asType();
		TypeMirror testScenarioType = this.processingEnv.getElementUtils().getTypeElement(TestScenario.class.getName()).asType();
		TypeMirror testPreparationType = this.processingEnv.getElementUtils().getTypeElement(TestPreparation.class.getName()).asType();
		c.testType = TestDescription.TestType.CASE;

		String des;
		if ((des = getDescription(element)) != null)
		{
			c.descItems.put(DescriptionType.TEST_CASE, des);
		}

		for (Element e : element.getEnclosedElements())
		{
			if (e instanceof ExecutableElement)
			{
				ExecutableElement method = (ExecutableElement) e;

				String methodName = method.getSimpleName().toString();

				if ("focus".equals(methodName) && method.getParameters().size() == 0)
				{
					if ((des = getDescription(method)) != null)
					{
						c.descItems.put(DescriptionType.FOCUS, des);
					}
				}
				else if ("verification".equals(methodName) && method.getParameters().size() == 0)
				{
					if ((des = getDescription(method)) != null)
					{
						c.descItems.put(DescriptionType.VERIFICATION, des);
					}
				}
			}
			else if (e instanceof TypeElement)
			{
				// Nested test types are processed recursively and added straight to the shared
				// descriptions set, so each gets its own entry instead of being merged into this
				// collector; process has already made the set non-null.
				TypeMirror elementType = e.asType();

				if (this.processingEnv.getTypeUtils().isAssignable(elementType, testCaseType))
				{
					this.descriptions.add(processTestCase((TypeElement) e));
				}
				else if (this.processingEnv.getTypeUtils().isAssignable(elementType, testScenarioType))
				{
					this.descriptions.add(processTestScenario((TypeElement) e));
				}
				else if (this.processingEnv.getTypeUtils().isAssignable(elementType, testPreparationType))
				{
					this.descriptions.add(processTestPreparation((TypeElement) e));
				}
			}
		}

		return c;
	}

	// Same shape as processTestCase, but the kind-specific items are the class description as
	// TEST_SCENARIO and the zero-argument preprocessingPerChild() and postprocessingPerChild()
	// descriptions.
	private Collector processTestScenario(TypeElement element)
	{
		Collector c = this.processTestElement(element);

		TypeMirror testCaseType = this.processingEnv.getElementUtils().getTypeElement(TestCase.class.getName()).asType();
		TypeMirror testScenarioType = this.processingEnv.getElementUtils().getTypeElement(TestScenario.class.getName()).asType();
		TypeMirror testPreparationType = this.processingEnv.getElementUtils().getTypeElement(TestPreparation.class.getName()).asType();
		c.testType = TestDescription.TestType.SCENARIO;

		String des;
		if ((des = getDescription(element)) != null)
		{
			c.descItems.put(DescriptionType.TEST_SCENARIO, des);
		}

		for (Element e : element.getEnclosedElements())
		{
			if (e instanceof ExecutableElement)
			{
				ExecutableElement method = (ExecutableElement) e;

				String methodName = method.getSimpleName().toString();
				if ("preprocessingPerChild".equals(methodName) && method.getParameters().size() == 0)
				{
					if ((des = getDescription(method)) != null)
					{
						c.descItems.put(DescriptionType.PREPROCESSING_PER_CHILD, des);
					}
				}
				else if ("postprocessingPerChild".equals(methodName) && method.getParameters().size() == 0)
				{
					if ((des = getDescription(method)) != null)
					{
						c.descItems.put(DescriptionType.POSTPROCESSING_PER_CHILD, des);
					}
				}
			}
			else if (e instanceof TypeElement)
			{
				TypeMirror elementType = e.asType();

				if (this.processingEnv.getTypeUtils().isAssignable(elementType, testCaseType))
				{
					this.descriptions.add(processTestCase((TypeElement) e));
				}
				else if (this.processingEnv.getTypeUtils().isAssignable(elementType, testScenarioType))
				{
					this.descriptions.add(processTestScenario((TypeElement) e));
				}
				else if (this.processingEnv.getTypeUtils().isAssignable(elementType, testPreparationType))
				{
					this.descriptions.add(processTestPreparation((TypeElement) e));
				}
			}
		}

		return c;
	}

	// Beyond the preprocessing and postprocessing items read in processTestElement, no methods are
	// inspected here; only nested types are walked.
	private Collector processTestPreparation(TypeElement element)
	{
		Collector c = this.processTestElement(element);

		TypeMirror testCaseType = this.processingEnv.getElementUtils().getTypeElement(TestCase.class.getName()).asType();
		TypeMirror testScenarioType = this.processingEnv.getElementUtils().getTypeElement(TestScenario.class.getName()).asType();
		TypeMirror testPreparationType = this.processingEnv.getElementUtils().getTypeElement(TestPreparation.class.getName()).asType();
		c.testType = TestDescription.TestType.PREPARATION;

		String des;
		if ((des = getDescription(element)) != null)
		{
			c.descItems.put(DescriptionType.TEST_PREPARATION, des);
		}

		for (Element e : element.getEnclosedElements())
		{
			if (e instanceof TypeElement)
			{
				TypeMirror elementType = e.asType();

				if (this.processingEnv.getTypeUtils().isAssignable(elementType, testCaseType))
				{
					this.descriptions.add(processTestCase((TypeElement) e));
				}
				else if (this.processingEnv.getTypeUtils().isAssignable(elementType, testScenarioType))
				{
					this.descriptions.add(processTestScenario((TypeElement) e));
				}
				else if (this.processingEnv.getTypeUtils().isAssignable(elementType, testPreparationType))
				{
					this.descriptions.add(processTestPreparation((TypeElement) e));
				}
			}
		}

		return c;
	}

	// Fills the items shared by all three kinds: NAME, ID, SHORT_ID, preprocessing and
	// postprocessing descriptions, requirements, references and authors.
	private Collector processTestElement(TypeElement element)
	{
		Collector c = new Collector();

		final String name = element.getQualifiedName().toString();

		TestID testID = element.getAnnotation(TestID.class);
		TestShortID testShortID = element.getAnnotation(TestShortID.class);

		String id = null;
		String shortID = null;

		if (testID != null)
		{
			id = testID.value();
		}

		if (testShortID != null)
		{
			shortID = testShortID.value();
		}

		// An absent or empty @TestID falls back to the qualified name.
		if (id == null || id.length() == 0)
		{
			id = name;
		}

		if (shortID == null || shortID.length() == 0)
		{
			// Keeps the text after the last '.', '/' or ' '; for id "pkg.sub.LoginTest" the
			// indices are 7, -1 and -1, giving "LoginTest", and with none of those characters the
			// maximum is -1, so the whole id is kept.
			shortID = id.substring(Math.max(Math.max(id.lastIndexOf('.'), id.lastIndexOf('/')), id.lastIndexOf(' ')) + 1);
		}

		c.descItems.put(DescriptionType.NAME, name);
		c.descItems.put(DescriptionType.ID, id);
		c.descItems.put(DescriptionType.SHORT_ID, shortID);

		for (Element e : element.getEnclosedElements())
		{
			if (e instanceof ExecutableElement)
			{
				ExecutableElement method = (ExecutableElement) e;

				String methodName = method.getSimpleName().toString();

				String des;
				// Only zero-argument preprocessing() and postprocessing() are read, and a missing
				// @Description leaves that item out of the map.
				if ("preprocessing".equals(methodName) && method.getParameters().size() == 0)
				{
					if ((des = getDescription(method)) != null)
					{
						c.descItems.put(DescriptionType.PREPROCESSING, des);
					}
				}
				else if ("postprocessing".equals(methodName) && method.getParameters().size() == 0)
				{
					if ((des = getDescription(method)) != null)
					{
						c.descItems.put(DescriptionType.POSTPROCESSING, des);
					}
				}
			}
		}

		CoveredRequirements coveredRequirements;
		// When the annotation is absent, reqs stays null, and refs behaves the same below, so
		// consumers must handle null arrays.
		if ((coveredRequirements = element.getAnnotation(CoveredRequirements.class)) != null)
		{
			c.reqs = coveredRequirements.value();
		}

		References references;
		if ((references = element.getAnnotation(References.class)) != null)
		{
			c.refs = references.value();
		}

		// Either may be null, and both are passed on unchanged when a class carries @Author and
		// @Authors together.
		c.author = element.getAnnotation(Author.class);
		c.authors = element.getAnnotation(Authors.class);

		return c;
	}

	// Returns the element's @Description value, or null when it has none.
	private static String getDescription(Element element)
	{
		Description d;
		String des = null;

		if ((d = element.getAnnotation(Description.class)) != null)
		{
			des = d.value();
		}

		return des;
	}

	// Mutable holder filled first by processTestElement and then by the kind-specific method; it
	// keeps identity equality, so every processed type is its own entry in the set.
	static final class Collector
	{
		TestDescription.TestType testType;
		Map<DescriptionType, String> descItems = new HashMap<DescriptionType, String>();
		String[] reqs = null;
		String[] refs = null;
		Author author;
		Authors authors;

		Collector()
		{
		}
	}

	// Null before the first collecting round and again after emission; shared by process and the
	// recursive process* methods.
	private Set<Collector> descriptions;
}
