package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.logging.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Base class for a TRex test case with the ability to filter for test parameters, either by parameter values configured in the
 * section {@code Filter/<canonical class name>} or by test counters configured in the section {@code Testcase/<simple class name>}.
 */
public abstract class ParameterTestCase<P extends ParameterTestCounter> extends TestCase implements ParameterFilter<P> {

    protected ParameterTestCounter testCounter;

    private boolean showSkipped = false;

    /**
     * configuration key for logging skipped parameter tests
     */
    private String keyShowSkipped = "ShowSkipped";

    /*
     * Create TestCounter and increment as number is needed along with class instance
     */
    public ParameterTestCase() {
        // Replaced by the shared filter context in acceptParameterValues.
        this.testCounter = new ParameterTestCounter();
        this.testCounter.increment();
    }

    public int getTestCounter() {
        return this.testCounter.get();
    }

    @Override
    public Result preprocessing() {
        logInfo("[" + getParameterFilterSectionName() + "]\n" + getCurrentParameterFilter());
        logInfo("[" + getCounterFilterSectionName() + "]\n" + "ExecuteParamTestCounter=" + this.testCounter.get());
        return Result.OK;
    }

    @Override
    public P createFilterContext() {
        // Returns a plain ParameterTestCounter; a subclass whose P is a subtype of it has to
        // override this method.
        return (P) new ParameterTestCounter();
    }

    @Override
    public boolean acceptParameterValues(P criteria) {
        // One context is shared across the parameter sets, so the incremented count numbers the
        // current set; this instance adopts it so logs and getTestCounter() show that number.
        int testCount = criteria.increment();
        this.testCounter = criteria;

        ConfigSection config = getConfiguration().getSection(getParameterFilterSectionName());
        // A non-empty [Filter/<canonical name>] section takes precedence; the counter filter
        // applies only when it is empty.
        if (!config.isEmpty()) {
            return filterByParameters(config);
        }
        return filterByCounter(testCount);
    }

    /**
     * Returns the current Parameterfilter equivalent to the one found in the config -section [Filter/<getClass().getCanonicalName()>]
     * 
     * @return the current Parameterfilter equivalent to the one found in the config -section
     *         [Filter/<getClass().getCanonicalName()>]
     */
    public String getCurrentParameterFilter() {
        // Builds "a=1&&b=2", the same form the filter lines use, so a line copied from the
        // preprocessing log matches. With no parameters, deleting the leading "&&" from the empty
        // builder leaves an empty string.
        StringBuilder key = new StringBuilder();
        for (TestElementAnchor.ParameterInfo info : getAnchor().getParameterInfo()) {
            key.append("&&").append(info.getName()).append("=").append(LogUtil.toString(info.getValue(), info.getLogFormat(), true));
        }
        key.delete(0, 2);

        return key.toString();
    }

    /**
     * @return the parametersection-name of this class for Configuration.
     */
    public String getParameterFilterSectionName() {
        return "Filter/" + this.getClass().getCanonicalName();
    }

    @Override
    public void customizeNameAndID(String testIDs[], P criteria) {
        // Implement if needed
    }

    /**
     * Creates the section name for param counter information for this class
     * 
     * @return the section name
     */
    private String getCounterFilterSectionName() {
        return "Testcase/" + this.getClass().getSimpleName();
    }

    private boolean filterByParameters(ConfigSection config) {
        boolean matches = true;
        List<Map<String, String>>filters = new ArrayList<Map<String, String>>();

        // ShowSkipped lives in the same section as the filters; lines starting with it are not
        // treated as filters.
        if (config.containsKey(this.keyShowSkipped)) {
            this.showSkipped = config.getValue(this.keyShowSkipped, this.showSkipped);
        }

        // Iterate over all filterparameters and create a map for every given line
        for (String param : config) {
            if (param.startsWith(this.keyShowSkipped)) {
                continue;
            }

            // StringTokenizer treats each character of "&&" as a delimiter, so a single '&' also
            // splits; '=' separates name from value.
            StringTokenizer filtersST = new StringTokenizer(param, "&&");
            Map<String, String> elements = new HashMap<String, String>();

            while (filtersST.hasMoreElements()) {
                String parameter = filtersST.nextToken();

                StringTokenizer paramElements = new StringTokenizer(parameter, "=");
                while (paramElements.hasMoreElements()) {
                    String name = paramElements.nextToken();
                    elements.put(name, paramElements.hasMoreTokens() ? paramElements.nextToken() : "");
                }
            }

            filters.add(elements);
        }

        // Lines are alternatives and all entries of one line must match; the first fully matching
        // line wins. A parameter name unknown to the test, or any other failure, counts as a match
        // and is logged.
        for (Map<String, String> elementsOfFilter : filters) {
            for (Map.Entry<String, String> filter : elementsOfFilter.entrySet()) {
                try {
                    String itemToFilterName = filter.getKey();
                    String itemToFilterValue = filter.getValue();

                    TestElementAnchor.ParameterInfo ourItem = null;
                    for (TestElementAnchor.ParameterInfo info : getAnchor().getParameterInfo()) {
                        if (itemToFilterName.equals(info.getName())) {
                            ourItem = info;
                            break;
                        }
                    }

                    if (ourItem == null) {
                        throw new NoSuchFieldException();
                    }

                    // The item has been found in the variables of the class
                    // now we need to compare their values to the given parameterlist
                    String stringValue = LogUtil.toString(ourItem.getValue(), ourItem.getLogFormat(), true);

                    if (!itemToFilterValue.equals(stringValue)) {
                        matches = false;
                        break; // no further tests, value not matching
                    }
                    matches = true;
                } catch (Exception exception) {
                    // filtering failed: execute the test case, but log it
                    logInfo("Filtering of " + getAnchor().getPlainElementID() + " "
                        + getCurrentParameterFilter() + " failed, executing ...");
                    matches = true;
                }
            } // /for elementsOfFilter
            if (matches) {
                break;// no further tests, value is matching
            }
        } // /for all filters

        if (!matches && this.showSkipped) {
            logInfo("Skip Filter for " + getAnchor().getPlainElementID() + " "
                    + getCurrentParameterFilter());
        }
        return matches;
    }

    /**
     * Checks whether or not the test count matches one of the comma separated test-ids or ranges found in the entry
     * ExecuteParamTestCounter of the counter filter section
     * 
     * @param testcount number of current tc
     * @return true if param test shall be run
     */
    private boolean filterByCounter(final int testcount) {
        boolean matches = true;

        ConfigSection section = getConfiguration().getSection(getCounterFilterSectionName());

        // Accepts "all" (the default), "first" (count 1 only) or a comma list of counts and
        // inclusive ranges, e.g. "1,3-5" runs sets 1, 3, 4 and 5.
        String allowedTests = section.getValue("ExecuteParamTestCounter", "all");

        this.showSkipped = section.getValue(this.keyShowSkipped, this.showSkipped);
        if (allowedTests.equalsIgnoreCase("all")) {
            matches = true;
        } else if (allowedTests.equalsIgnoreCase("first")) {
            if (testcount > 1) {
                matches = false;
            }
        } else {

            StringTokenizer executeParamTCST = new StringTokenizer(allowedTests, ",");

            String lastToken = "";

            int lastIndex = -1;

            while (executeParamTCST.hasMoreElements()) {
                // Each token resets matches and only a hit breaks out, so without a hit the last
                // token decides; an unparseable last token runs the test.
                matches = false;
                String executeParamTC = executeParamTCST.nextToken().trim();

                // Check if a range is given "3-4".
                // If not, test whether the given string was valid.
                if (executeParamTC.contains("-")) {
                    // A range needs exactly two numbers; "3-" or "1-2-3" runs the test.
                    StringTokenizer range = new StringTokenizer(executeParamTC, "-");
                    // Range must always contain two values
                    if (range.countTokens() == 2) {
                        try {
                            int lowerBound = Integer.parseInt(range.nextToken().trim());
                            int upperBound = Integer.parseInt(range.nextToken().trim());
                            if ((testcount >= lowerBound) && (testcount <= upperBound)) {
                                matches = true;
                                break;
                            }
                        } catch (Exception e) {
                            // If the range was unparseable, run the test
                            matches = true;
                        }
                    } else {
                        // if not exactly two values are given, run the test

                        matches = true;
                    }
                } else {
                    // String does not conatain any range specification.
                    // Assume that a single number as ID was given
                    try {
                        final int executeTestID = Integer.parseInt(executeParamTC);
                        if (executeTestID == testcount) {
                            matches = true;
                            break;
                        }
                    } catch (Exception e) {
                        matches = true;
                    }

                }
            }
        }

        if (!matches && this.showSkipped) {
            logInfo("Skipping ExecuteParamTestCounter=" + this.testCounter.get());
        }

        return matches;
    }

}
