package com.melnerio.offcard.trex.core.documentation;

import com.melnerio.offcard.trex.core.TestElement;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.internal.Reflector;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Provides read access to all documented annotations of a {@link TestElement} and the according element
 * {@link DescriptionFormatter interfaces}.
 * <p>
 * A description can be retrieved by {@link #formatDescription(DescriptionFormatter)} with a certain format
 * interface implementation, by text description element (available by {@link #hasDescription}/{@link #getDescription})
 * or by any of the description component access methods. The toString() method provides a plain text
 * description of the content.
 */
public final class TestDescription
{
	/**
	 * Looked up once and shared by the anchor constructor and the walk over parent anchors.
	 */
	private final static Method TEST_ELEMENT_ANCHOR_GET_ELEMENT_CLASS = Reflector.getAccessibleMethod(TestElementAnchor.class, "getElementClass");
	/**
	 * Sizes every descriptions array, so adding a DescriptionType constant widens them with no
	 * further change.
	 */
	private final static int NUMBER_OF_TYPES = DescriptionType.values().length;
	
	/**
	 * Name of the focus method.
	 */
	static final String METHOD_FOCUS = "focus";
	/**
	 * Name of the postprocessing method.
	 */
	static final String METHOD_POSTPROCESSING = "postprocessing";
	/**
	 * Name of scenario's postprocessing per child method.
	 */
	static final String METHOD_POSTPROCESSING_PER_CHILD = "postprocessingPerChild"; 
	/**
	 * Name of the preprocessing method.
	 */
	static final String METHOD_PREPROCESSING = "preprocessing";
	/**
	 * Name of scenario's preprocessing per child method.
	 */
	static final String METHOD_PREPROCESSING_PER_CHILD = "preprocessingPerChild";
	/**
	 * Name of the verification method.
	 */
	static final String METHOD_VERIFICATION = "verification";

	private TestType testType;
	private String[] descriptions;
	private String[] coveredRequirements;
	private String[] references;
	private Author[] authors;
	private Parameter[] parameters;
	private PlainTextFormatter textFormatter;

	public TestDescription(TestElement testElement)
	{
		// Uses the runtime class, so annotations of the concrete subclass are read.
		this(testElement.getAnchor(), testElement.getClass());
	}

	public TestDescription(TestElementAnchor anchor)
	{
		// The reflective result is cast unchecked; an anchor must return a TestElement subclass
		// here.
		this(anchor, (Class<? extends TestElement>) Reflector.invoke(TEST_ELEMENT_ANCHOR_GET_ELEMENT_CLASS, anchor));
	}

	/**
	 * Parses the documentation annotations of a test element class.
	 */
	private TestDescription(TestElementAnchor anchor, Class<? extends TestElement> cls)
	{
		// get description element
		/* determine simple description values first */
		ArrayDeque<TestElementAnchor> anchorStack = new ArrayDeque<TestElementAnchor>();
		TestElementAnchor anchorNode = anchor;
		Map<String, Parameter> paramMap = new LinkedHashMap<String, Parameter>();

		// The element kind is fixed first and an unknown kind fails here. The branch with the
		// assert further down is therefore never reached from this constructor.
		if (anchor.isTestCase())
			testType = TestType.CASE;
		else if (anchor.isTestScenario())
			testType = TestType.SCENARIO;
		else if (anchor.isTestPreparation())
			testType = TestType.PREPARATION;
		else
			throw new IllegalStateException("test element '" + anchor + "' is neither test case, "
					+ "nor test scenario, nor test preparation");

		// The array is indexed by DescriptionType ordinal; entries that are never set stay null.
		// NAME, ID and SHORT_ID come from the anchor, not from annotations.
		descriptions = new String[NUMBER_OF_TYPES];
		descriptions[DescriptionType.NAME.ordinal()] = anchor.getElementName();
		descriptions[DescriptionType.ID.ordinal()] = anchor.getElementID();
		descriptions[DescriptionType.SHORT_ID.ordinal()] = anchor.getElementShortID();

		// get test description of this element
		Description desc = getAnnotation(cls, Description.class);
		// test case
		if (anchor.isTestCase())
		{
			// get element description
			if (desc != null)
				descriptions[DescriptionType.TEST_CASE.ordinal()] = desc.value().trim();

			// get preprocessing description
			Description preproc;
			if ((preproc = getAnnotation(cls, METHOD_PREPROCESSING, Description.class)) != null)
				descriptions[DescriptionType.PREPROCESSING.ordinal()] = preproc.value().trim();

			// get focus description
			Description focus;
			if ((focus = getAnnotation(cls, METHOD_FOCUS, Description.class)) != null)
				descriptions[DescriptionType.FOCUS.ordinal()] = focus.value().trim();

			// get verification description
			Description verification;
			if ((verification = getAnnotation(cls, METHOD_VERIFICATION, Description.class)) != null)
				descriptions[DescriptionType.VERIFICATION.ordinal()] = verification.value().trim();

			// get postprocessing description
			Description postproc;
			if ((postproc = getAnnotation(cls, METHOD_POSTPROCESSING, Description.class)) != null)
				descriptions[DescriptionType.POSTPROCESSING.ordinal()] = postproc.value().trim();
		}
		// test scenario
		else if (anchor.isTestScenario())
		{
			// get element description
			if (desc != null)
				descriptions[DescriptionType.TEST_SCENARIO.ordinal()] = desc.value().trim();

			// get preprocessing description
			Description preproc;
			if ((preproc = getAnnotation(cls, METHOD_PREPROCESSING, Description.class)) != null)
				descriptions[DescriptionType.PREPROCESSING.ordinal()] = preproc.value().trim();

			// get preprocessing per child description
			Description preprocPerChild;
			if ((preprocPerChild = getAnnotation(cls, METHOD_PREPROCESSING_PER_CHILD, Description.class)) != null)
				descriptions[DescriptionType.PREPROCESSING_PER_CHILD.ordinal()] = preprocPerChild.value().trim();

			// get postprocessing per child description
			Description postprocPerChild;
			if ((postprocPerChild = getAnnotation(cls, METHOD_POSTPROCESSING_PER_CHILD, Description.class)) != null)
				descriptions[DescriptionType.POSTPROCESSING_PER_CHILD.ordinal()] = postprocPerChild.value().trim();

			// get postprocessing description
			Description postproc;
			if ((postproc = getAnnotation(cls, METHOD_POSTPROCESSING, Description.class)) != null)
				descriptions[DescriptionType.POSTPROCESSING.ordinal()] = postproc.value().trim();
		}
		// test preparation
		else if (anchor.isTestPreparation())
		{
			// get element description
			if (desc != null)
				descriptions[DescriptionType.TEST_PREPARATION.ordinal()] = desc.value().trim();

			// get preprocessing description
			Description preproc;
			if ((preproc = getAnnotation(cls, METHOD_PREPROCESSING, Description.class)) != null)
				descriptions[DescriptionType.PREPROCESSING.ordinal()] = preproc.value().trim();

			// get postprocessing description
			Description postproc;
			if ((postproc = getAnnotation(cls, METHOD_POSTPROCESSING, Description.class)) != null)
				descriptions[DescriptionType.POSTPROCESSING.ordinal()] = postproc.value().trim();
		}
		else
		{
			assert false : "test element '" + anchor + "' is neither test case nor test scenario nor test preparation";
		}

		// get covered requirements
		CoveredRequirements coveredReqs = (CoveredRequirements) getAnnotation(cls, CoveredRequirements.class);
		if (coveredReqs != null)
			setCoveredRequirements(coveredReqs.value());

		// get references
		References refs = getAnnotation(cls, References.class);
		if (refs != null)
			setReferences(refs.value());

		// get authors
		setAuthors(getAnnotation(cls, com.melnerio.offcard.trex.core.documentation.Author.class),
				getAnnotation(cls, Authors.class));

		// get parameters
		while (true)
		{
			// Climbs to the root and stacks every ancestor. Popping then handles the root first
			// and the direct parent last, so nearer ancestors override farther ones.
			anchorNode = anchorNode.getParent();
			if (anchorNode == null)
			{
				/* determine test parameters of the parent test elements */
				while (anchorStack.isEmpty() == false)
				{
					anchorNode = anchorStack.pop();
					Class<? extends TestElement> elementClass = (Class<? extends TestElement>) Reflector.invoke(TEST_ELEMENT_ANCHOR_GET_ELEMENT_CLASS, anchorNode);
					ArrayDeque<Class<? extends TestElement>> classStack = new ArrayDeque<Class<? extends TestElement>>();

					// add parameters from parents (this preserves the order of the parameter definitions)
					while (elementClass.getSuperclass() != TestElement.class)
					{
						// Pushing while climbing and popping afterwards visits the topmost scanned
						// superclass first, so base-class parameters are entered before subclass
						// ones. Within one class the order is whatever getDeclaredFields returns.
						classStack.push(elementClass);
						elementClass = (Class<? extends TestElement>) elementClass.getSuperclass();
					}

					// parse the fields of all classes in the hierarchy
					while (classStack.isEmpty() == false)
					{
						Class<? extends TestElement> clsStack = classStack.pop();
						for (Field field : clsStack.getDeclaredFields())
						{
							if (field.getAnnotation(com.melnerio.offcard.trex.core.Parameter.class) != null)
							{
								// Parameters collected from parent test elements are flagged as
								// inherited.
								Parameter parameter = new Parameter(field, true);
								// A later put with an existing name replaces the value but keeps
								// the key's first insertion position. A nearer element's
								// definition therefore wins while keeping the slot of the first
								// definition.
								paramMap.put(parameter.getName(), parameter);
							}
						}
					}
				}
				break;
			}
			anchorStack.push(anchorNode);
		}

		// The element's own class hierarchy is scanned after all ancestors. Its own fields
		// therefore override same-named parent parameters and end up marked as not inherited.
		ArrayDeque<Class<? extends TestElement>> classStack = new ArrayDeque<Class<? extends TestElement>>();

		// add parameters from parents (this preserves the order of the parameter definitions)
		while (cls.getSuperclass() != TestElement.class)
		{
			classStack.push(cls);
			// cls is reused as the climbing cursor and no longer names the element class after
			// this loop.
			cls = (Class<? extends TestElement>) cls.getSuperclass();
		}

		// parse the fields of all classes in the hierarchy
		while (classStack.isEmpty() == false)
		{
			Class<? extends TestElement> clsStack = classStack.pop();
			for (Field field : clsStack.getDeclaredFields())
			{
				if (field.getAnnotation(com.melnerio.offcard.trex.core.Parameter.class) != null)
				{
					Parameter parameter = new Parameter(field, false);
					paramMap.put(parameter.getName(), parameter);
				}
			}
		}
		// Parameter order follows the map's insertion order.
		parameters = paramMap.values().toArray(new Parameter[paramMap.size()]);
	}

	/**
	 * Creates a {@link TestDescription} object with {@link Description @Description}, {@link CoveredRequirements @CoveredRequirements} and
	 * {@link Authors @Authors} annotation values, e.g. provided by some other source like database or test management system.
	 * 
	 * @param testType Specifies if the created object defines a test case, a test scenario or a test preparation. May not be <code>null</code>.
	 * @param descriptions Specifies the {@link TestDescription} descriptions. Particular {@link DescriptionType#NAME},
	 * 		{@link DescriptionType#ID} and {@link DescriptionType#SHORT_ID} have to be defined and may not be empty.
	 * @param coveredRequirements Specifies an array of {@link CoveredRequirements covered requirements}. Values of <code>null</code> or empty values will be ignored.
	 * @param references Specifies an array of {@link References test element references}. Values of <code>null</code> or empty values will
	 * 		be ignored.
	 * @param authorAnn Specifies an {@link com.melnerio.offcard.trex.core.documentation.Author test element author}. May be <code>null</code>.
	 * @param authorsAnn Specifies an array of {@link Authors test element authors}. Invalid values or duplicates will be ignored.
	 * @param parameters Specifies an array of {@link com.melnerio.offcard.trex.core.Parameter test element parameters}.
	 * 		Values of <code>null</code>, invalid values or duplicates will be ignored.
	 */
	TestDescription(TestType testType, Map<DescriptionType, String> descriptions, String[] coveredRequirements, String[] references,
			com.melnerio.offcard.trex.core.documentation.Author authorAnn, Authors authorsAnn, Parameter[] parameters)
	{
		ArrayList<TestDescription.Parameter> paramList = new ArrayList<TestDescription.Parameter>();

		String description;
		// The three mandatory entries are checked before trimming, so a value of only blanks
		// passes here and is stored empty by the trim below.
		if ((description = descriptions.get(DescriptionType.NAME)) == null || description.length() == 0)
			throw new IllegalArgumentException("missing " + DescriptionType.NAME + " for test description");
		if ((description = descriptions.get(DescriptionType.ID)) == null || description.length() == 0)
			throw new IllegalArgumentException("missing " + DescriptionType.ID + " for test description");
		if ((description = descriptions.get(DescriptionType.SHORT_ID)) == null || description.length() == 0)
			throw new IllegalArgumentException("missing " + DescriptionType.SHORT_ID + " for test description");

		this.testType = testType;
		this.descriptions = new String[NUMBER_OF_TYPES];
		// Types missing from the map keep a null entry; present values are trimmed.
		for (DescriptionType type : DescriptionType.values())
			if ((description = descriptions.get(type)) != null)
				this.descriptions[type.ordinal()] = description.trim();

		setCoveredRequirements(coveredRequirements);
		setReferences(references);
		setAuthors(authorAnn, authorsAnn);

		// Null and invalid entries are skipped. Duplicates are judged by equals, which includes
		// the inherited flag, and the first occurrence is kept.
		if (parameters != null)
			for (Parameter parameter : parameters)
				if (parameter != null && parameter.isValid())
					if (paramList.contains(parameter) == false)
						paramList.add(parameter);

		this.parameters = paramList.toArray(new Parameter[paramList.size()]);
	}

	public boolean describesTestCase()
	{
		return testType == TestType.CASE;
	}

	public boolean describesTestScenario()
	{
		return testType == TestType.SCENARIO;
	}

	public boolean describesTestPreparation()
	{
		return testType == TestType.PREPARATION;
	}

	/**
	 * Gets a certain element description.
	 * 
	 * @param type Not <code>null</code>
	 * @return <code>null</code> if there no according element description was defined.
	 */
	public String getDescription(DescriptionType type)
	{
		return descriptions[type.ordinal()];
	}

	/**
	 * Gets covered requirements of the test element.
	 * 
	 * @return Not <code>null</code>. Returns an empty array if there are no covered requirements.
	 */
	public String[] getCoveredRequirements()
	{
		// Returns a copy so callers cannot alter the stored requirements.
		return coveredRequirements != null ? Arrays.copyOf(coveredRequirements, coveredRequirements.length) : new String[0];
	}

	/**
	 * Sets the covered requirements once, trimming the values and dropping empty ones.
	 */
	private void setCoveredRequirements(String[] coveredRequirements)
	{
		// Only the first call that supplies a non-empty array takes effect; later calls are
		// ignored. Null entries become "" and are then dropped.
		if (this.coveredRequirements == null && coveredRequirements != null && coveredRequirements.length > 0)
		{
			// create
			this.coveredRequirements = new String[coveredRequirements.length];

			// copy
			for (int i = 0; i < coveredRequirements.length; ++i)
				this.coveredRequirements[i] = coveredRequirements[i] != null ? coveredRequirements[i].trim() : "";

			// sanitize
			int i, k;
			// Compacts the array in place by shifting left over each empty entry; k is the live
			// length. Example: ["a", " ", null, "b"] trims to ["a", "", "", "b"]. At i=1 it shifts
			// to ["a", "", "b", "b"] with k=3 and rechecks i=1. It shifts again to ["a", "b", "b",
			// "b"] with k=2. Copying to k gives ["a", "b"]. If every entry is empty, the field
			// stays null, which the getter reports as an empty array.
			for (i = 0, k = this.coveredRequirements.length; i < k; ++i)
			{
				if (this.coveredRequirements[i].length() == 0)
				{
					// clear space - i == sanitation pointer
					--k;
					for (int j = i; j < k; ++j)
						this.coveredRequirements[j] = this.coveredRequirements[j + 1];

					// check the element moved to position i again
					--i;
				}
			}

			// adjust shared element length
			if (k > 0)
				this.coveredRequirements = Arrays.copyOf(this.coveredRequirements, k);
			else
				this.coveredRequirements = null;
		}
	}

	/**
	 * Gets references of the {@link TestElement}.
	 * 
	 * @return Not <code>null</code>. Returns an empty array if there are no reference.
	 */
	public String[] getReferences()
	{
		return references != null ? Arrays.copyOf(references, references.length) : new String[0];
	}

	/**
	 * Sets the references once, trimming the values and dropping empty ones.
	 */
	private void setReferences(String[] references)
	{
		// Only the first call that supplies a non-empty array takes effect. Null entries become ""
		// and are then dropped.
		if (this.references == null && references != null && references.length > 0)
		{
			// create
			this.references = new String[references.length];

			// copy
			for (int i = 0; i < references.length; ++i)
				this.references[i] = references[i] != null ? references[i].trim() : "";

			// sanitize
			int i, k;
			// Same in-place compaction as for covered requirements. If every entry is empty, the
			// result is null and the getter returns an empty array.
			for (i = 0, k = this.references.length; i < k; ++i)
			{
				if (this.references[i].length() == 0)
				{
					// clear space - i == sanitation pointer
					--k;
					for (int j = i; j < k; ++j)
						this.references[j] = this.references[j + 1];

					// check the element moved to position i again
					--i;
				}
			}

			// adjust shared element length
			if (k > 0)
				this.references = Arrays.copyOf(this.references, k);
			else
				this.references = null;
		}
	}

	/**
	 * Gets the {@link Author authors}.
	 * 
	 * @return Not <code>null</code>. Returns an empty array if there are not authors.
	 */
	public Author[] getAuthors()
	{
		return authors != null ? Arrays.copyOf(authors, authors.length) : new Author[0];
	}

	/**
	 * Sets the valid authors of both annotations, skipping duplicates.
	 */
	private void setAuthors(com.melnerio.offcard.trex.core.documentation.Author singular, Authors plural)
	{
		// The single annotation is added first. Entries from the plural annotation are added only
		// if valid and not already present by name, e-mail and phone.
		ArrayList<Author> contentList = new ArrayList<Author>();
		Author author;
		if (singular != null)
		{
			author = new Author(singular);
			if (author.isValid())
				contentList.add(author);
		}

		if (plural != null)
			for (com.melnerio.offcard.trex.core.documentation.Author entry : plural.value())
			{
				author = new Author(entry);
				if (author.isValid() && contentList.contains(author) == false)
					contentList.add(author);
			}

		// An empty result is stored as null; all getters and has-methods treat null as empty.
		authors = contentList.size() > 0 ? contentList.toArray(new Author[contentList.size()]) : null;
	}

	/**
	 * Gets {@link com.melnerio.offcard.trex.core.Parameter parameter} of the test element.
	 * 
	 * @return Not <code>null</code>. Returns an empty array if there are not parameters.
	 */
	public Parameter[] getParameters()
	{
		return parameters != null ? Arrays.copyOf(parameters, parameters.length) : new Parameter[0];
	}

	/**
	 * Checks if this description contains any description text.
	 * 
	 * @return <code>true</code> if there is description information except from {@link DescriptionType#NAME},
	 * 		{@link DescriptionType#ID} or {@link DescriptionType#SHORT_ID}, else <code>false</code>.
	 */
	public boolean hasDescription()
	{
		// Counts every type except NAME, ID and SHORT_ID; one non-null entry is enough.
		boolean result = false;
		for (DescriptionType type : DescriptionType.values())
			if (type != DescriptionType.NAME && type != DescriptionType.ID && type != DescriptionType.SHORT_ID)
				result |= descriptions[type.ordinal()] != null;

		return result;
	}

	/**
	 * Checks if this description element has test element ID.
	 * 
	 * @return <code>true</code> if the description for {@link DescriptionType#ID} is not equal
	 * 		to the description for {@link DescriptionType#NAME}, else <code>false</code>.
	 */
	public boolean hasID() {
		// Relies on NAME being non-null, which the map constructor enforces. An ID equal to the
		// name counts as no ID.
		return !descriptions[DescriptionType.NAME.ordinal()].equals(descriptions[DescriptionType.ID.ordinal()]);
	}

	/**
	 * Checks if this description element has {@link CoveredRequirements}.
	 * 
	 * @return <code>true</code> if at least one requirement is covered, else <code>false</code>.
	 */
	public boolean hasCoveredRequirements()
	{
		return coveredRequirements != null && coveredRequirements.length > 0;
	}

	/**
	 * Checks if this description element has {@link References}.
	 * 
	 * @return <code>true</code> if at least one reference defined, else <code>false</code>.
	 */
	public boolean hasReferences()
	{
		return references != null && references.length > 0;
	}

	/**
	 * Checks if this description element has {@link Author authors}.
	 * 
	 * @return <code>true</code> if at least one author defined, else <code>false</code>.
	 */
	public boolean hasAuthors()
	{
		return authors != null && authors.length > 0;
	}

	/**
	 * Checks if this description element has {@link com.melnerio.offcard.trex.core.Parameter}.
	 * 
	 * @return <code>true</code> if at least one parameter defined, else <code>false</code>.
	 */
	public boolean hasParameters()
	{
		return parameters != null && parameters.length > 0;
	}

	/**
	 * Gets a short printable text description of the {@link TestElement}.
	 */
	@Override
	public String toString()
	{
		String result;
		PlainTextFormatter formatter;
		try
		{
			// The formatter is created on the first call and reused afterwards.
			if (textFormatter == null)
				textFormatter = formatter = new PlainTextFormatter();
			else
				formatter = textFormatter;

			result = formatter.format(this);
		}
		catch (FormattingException e)
		{
			// toString cannot throw checked exceptions, so the formatting failure is wrapped.
			throw new IllegalStateException("formatting failed", e);
		}
		return result;
	}

	/**
	 * Formats this {@link TestDescription test description} using the {@link DescriptionFormatter formatter}.
	 * 
	 * @param formatter Not <code>null</code>.
	 * @return The formatted description.
	 */
	public Object formatDescription(DescriptionFormatter<?, ?> formatter) throws FormattingException
	{
		return formatter.format(this);
	}

	/**
	 * Gets a certain annotation from a class or, if not defined there, from its superclasses.
	 */
	private static <A extends Annotation> A getAnnotation(Class<?> cls, Class<A> annotation)
	{
		A result;
		// The explicit climb also reaches annotations that are not marked inherited, such as
		// TestID. The recursion ends at Object, whose superclass is null.
		result = cls.getAnnotation(annotation);

		if (result == null)
		{
			// go through inheritance hierarchy
			if ((cls = cls.getSuperclass()) != null)
				result = getAnnotation(cls, annotation);
		}

		return result;
	}

	/**
	 * Gets a certain annotation from a method of a class or, if not defined there,
	 * from the method of its superclasses.
	 */
	private static <A extends Annotation> A getAnnotation(Class<?> cls, String method, Class<A> annotation)
	{
		A result;

		try
		{
			// getMethod finds only public methods, inherited ones included. If the found method
			// has no such annotation, the lookup repeats on the superclass. A missing or
			// non-public method yields null instead of an exception.
			result = cls.getMethod(method).getAnnotation(annotation);

			if (result == null)
			{
				// go through inheritance hierarchy
				if ((cls = cls.getSuperclass()) != null)
					result = getAnnotation(cls, method, annotation);
			}
		}
		catch (NoSuchMethodException e)
		{
			result = null;
		}

		return result;
	}

	/**
	 * Combines test parameter documentation with its name and parameter class.
	 */
	public final static class Parameter
	{
		private final String name;
		private final String type;
		private final String fullType;
		private final String description;
		private final String cartesianProductWith;
		private final boolean inherited;

		Parameter(Field field, boolean inherited)
		{
			Class<?> type = field.getType();
			Description desc = field.getAnnotation(Description.class);
			com.melnerio.offcard.trex.core.Parameter order = field.getAnnotation(com.melnerio.offcard.trex.core.Parameter.class);

			this.name = field.getName();
			this.type = type.getSimpleName();
			this.fullType = type.getName();
			// A field without a Description annotation gets an empty description, never null.
			this.description = (desc != null) ? desc.value().trim() : "";
			// Never null here: this constructor is only called for fields carrying the Parameter
			// annotation.
			this.cartesianProductWith = order.cartesianProductWith().trim();
			this.inherited = inherited;
		}

		Parameter(String name, String type, String fullType, String description,
			String cartesianProductWith, boolean inherited)
		{
			// name, type and fullType are taken as given and may be null; isValid reports that.
			this.name = name;
			this.type = type;
			this.fullType = fullType;
			this.description = (description != null) ? description.trim() : "";
			this.cartesianProductWith = (cartesianProductWith != null) ? cartesianProductWith.trim() : "";
			this.inherited = inherited;
		}


		/**
		 * Checks description parameter is valid, means all mandatory fields contain valid entries.
		 * 
		 * @see #name, #type, #fullType
		 */
		boolean isValid()
		{
			return name != null && type != null && fullType != null;
		}

		/**
		 * Gets the {@link com.melnerio.offcard.trex.core.Parameter} name.
		 * 
		 * @return Not <code>null</code>.
		 */
		public String getName()
		{
			return name;
		}

		/**
		 * Gets the {@link com.melnerio.offcard.trex.core.Parameter} type name.
		 * 
		 * @return Not <code>null</code>.
		 */
		public String getType()
		{
			return type;
		}

		/**
		 * Gets the full qualified {@link com.melnerio.offcard.trex.core.Parameter} class name.
		 * 
		 * @return Not <code>null</code>.
		 */
		public String getFullType()
		{
			return fullType;
		}

		/**
		 * Checks if the {@link com.melnerio.offcard.trex.core.Parameter} has own description.
		 * 
		 * @return <code>true</code> if description of this parameter is not empty, else <code>false</code>.
		 */
		public boolean hasDescription()
		{
			return description.length() > 0;
		}

		/**
		 * Gets the {@link com.melnerio.offcard.trex.core.Parameter} description.
		 * 
		 * @return Not <code>null</code>.
		 */
		public String getDescription()
		{
			return description;
		}

		/**
		 * Checks if the defined {@link com.melnerio.offcard.trex.core.Parameter} is part of a Cartesian product.
		 * 
		 * @return <code>true</code> if the defined {@link com.melnerio.offcard.trex.core.Parameter} is part of a Cartesian product.
		 * 		This is done by adding the jointed parameter name in cartesianProductWith() of the {@link com.melnerio.offcard.trex.core.Parameter}
		 * 		annotation, else <code>false</code>.
		 */
		public boolean hasCartesianProductWith()
		{
			return cartesianProductWith.length() > 0;
		}

		/**
		 * Gets the other {@link com.melnerio.offcard.trex.core.Parameter} name with that defined
		 * {@link com.melnerio.offcard.trex.core.Parameter} has Cartesian product set.
		 * 
		 * @return Not <code>null</code>.
		 */
		public String getCartesianProductWith()
		{
			return cartesianProductWith;
		}

		/**
		 * Checks if the {@link com.melnerio.offcard.trex.core.Parameter} is defined by a parent test element.
		 * 
		 * @return <code>true</code> if the parameter is defined by a parent test element, else <code>false</code>.
		 */
		public boolean isInherited()
		{
			return inherited;
		}

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public String toString()
		{
			StringBuilder result = new StringBuilder("Parameter: ");
			// Example output: "Parameter: [inherited] count (int, *other) - text".
			if (inherited)
				result.append("[inherited] ");
			result
				.append(name).append(" (").append(type);
			if (cartesianProductWith.length() > 0)
				result
					.append(", *").append(cartesianProductWith);
			result
				.append(')');
			if (description.length() > 0)
				result
					.append(" - ").append(description);

			return result.toString();
		}

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public boolean equals(Object object)
		{
			// All six fields must match. The same field defined by a parent element and by the
			// element itself is therefore not equal.
			boolean result = object instanceof Parameter;

			if (result)
			{
				Parameter comparator = (Parameter) object;

				result = result && name.equals(comparator.name);
				result = result && type.equals(comparator.type);
				result = result && fullType.equals(comparator.fullType);
				result = result && description.equals(comparator.description);
				result = result && cartesianProductWith.equals(comparator.cartesianProductWith);
				result = result && inherited == comparator.inherited;
			}
			return result;
		}

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public final int hashCode()
		{
			return name.hashCode()
				^ type.hashCode()
				^ fullType.hashCode()
				^ fullType.hashCode()
				^ description.hashCode()
				^ cartesianProductWith.hashCode()
				^ (inherited ? 0x01010101 : 0x10101010);
		}
	}

	/**
	 * Internal representation of an {@link com.melnerio.offcard.trex.core.documentation.Author} annotation.
	 * <p>
	 * Note: default annotation values are used to initialize this class.
	 */
	public final static class Author
	{
		private final String name;
		private final String email;
		private final String phone;

		Author(com.melnerio.offcard.trex.core.documentation.Author author)
		{
			// Annotation members are never null, so trimming needs no check.
			String name = author.value().trim();
			String email = author.eMail().trim();
			String phone = author.phone().trim();

			this.name = name.length() > 0 ? name : null;
			// E-mail and phone are kept only when a name exists. An author without a name holds
			// only nulls and is invalid.
			this.email = (this.name != null && email.length() > 0) ? email : null;
			this.phone = (this.name != null && phone.length() > 0) ? phone : null;
		}

		/**
		 * Checks if this {@link Author} is valid/complete.
		 */
		boolean isValid()
		{
			return name != null;
		}

		/**
		 * Gets the author's name.
		 */
		public String getName()
		{
			return name;
		}

		/**
		 * Gets whether or not the e-mail address is set.<br>
		 */
		public boolean hasEmailAddress()
		{
			return email != null;
		}

		/**
		 * Gets the e-mail address if it is set, else returns <code>null</code>.
		 */
		public String getEmailAddress()
		{
			return email;
		}

		/**
		 * Gets whether or not the phone number is set.<br>
		 */
		public boolean hasPhoneNumber()
		{
			return phone != null;
		}

		/**
		 * Gets the phone number if it is set, else returns <code>null</code>.
		 */
		public String getPhoneNumber()
		{
			return phone;
		}

		/**
		 * Gets a short printable text description of this author.
		 */
		@Override
		public String toString()
		{
			StringBuilder result = new StringBuilder().append("Author: ").append(name);
			if (email != null || phone != null)
			{
				result.append(" (");
				if (email != null)
					result.append("e-mail: ").append(email);
				if (email != null && phone != null)
					result.append(", ");
				if (phone != null)
					result.append("phone: ").append(phone);
				result.append(")");
			}

			return result.toString();
		}

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public boolean equals(Object object)
		{
			boolean result = object instanceof Author;

			if (result)
			{
				Author comparator = (Author) object;

				result = (name == null ? comparator.name == null : name.equals(comparator.name))
					&& (email == null ? comparator.email == null : email.equals(comparator.email))
					&& (phone == null ? comparator.phone == null : phone.equals(comparator.phone));
			}
			return result;
		}

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public final int hashCode()
		{
			// Distinct constants for null fields keep a missing e-mail apart from a missing phone
			// in the hash.
			return (name == null ? 0x00011110 : name.hashCode())
				^ (email == null ? 0x00222200 : email.hashCode()) 
				^ (phone == null ? 0x03333000 : phone.hashCode());
		}
	}
	
	/**
	 * Kinds of test elements a description can describe.
	 * 
	 * @see #CASE
	 * @see #SCENARIO
	 * @see #PREPARATION
	 */
	enum TestType
	{
		/**
		 * Descriptor for test cases.
		 */
		CASE,
		/**
		 * Descriptor for test scenarios.
		 */
		SCENARIO,
		/**
		 * Descriptor for test preparations.
		 */
		PREPARATION;
	}
}
