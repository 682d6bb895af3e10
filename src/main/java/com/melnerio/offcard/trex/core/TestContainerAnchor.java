/*
 * Holds an ordered list of child anchors, runs them one by one and folds their states into this
 * element's state. sort() reorders the children so that each runs before the siblings named in its
 * @Before annotation and after those named in its @After annotation, where an empty value means
 * all siblings. It gives up with an IllegalStateException when the moves do not settle. The child
 * list is created on the first add, and all read methods treat a null list as empty. Here all
 * child execution happens inside executeInner, and executeAfter only reports the resulting state.
 */
package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.TRexLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * A wrapper class for test elements implementing {@link TestElement} to provide some more internal
 * data. Beside execution it provides sorting of child test elements according to their
 * {@link Before} and {@link After} annotations.
 */
class TestContainerAnchor extends TestElementAnchor {

  /**
   * Children in execution order, as rearranged by sort(); null until the first add.
   */
  private ArrayList<TestElementAnchor> childAnchors;

  TestContainerAnchor(final String name, final Class<? extends TestElement> clazz,
      final ConfigSection config) {
    super(name, clazz, config);
  }

  @Override
  public final int getChildCount() {
    return childAnchors == null ? 0 : childAnchors.size();
  }

  @Override
  public final TestElementAnchor getChild(final int index) {
    TestElementAnchor result;
    // Catching RuntimeException covers both a null list and an out-of-range index, so either case
    // yields null.
    try {
      result = childAnchors.get(index);
    } catch (final RuntimeException e) {
      result = null;
    }
    return result;
  }

  @Override
  public final Iterator<TestElementAnchor> iterator() {
    return childAnchors != null ? Collections.unmodifiableList(childAnchors).iterator()
        : new ArrayList<TestElementAnchor>(0).iterator();
  }

  @Override
  final boolean add(final TestElementAnchor testElementAnchor) {
    if (testElementAnchor == null) {
      throw new NullPointerException();
    }
    boolean result = true;
    if (childAnchors == null) {
      childAnchors = new ArrayList<TestElementAnchor>();
    }
    // The list is created even when setParent then rejects the anchor with IllegalStateException;
    // a rejected anchor is not appended, and false is returned.
    try {
      testElementAnchor.setParent(this);
      childAnchors.add(testElementAnchor);
    } catch (final IllegalStateException e) {
      result = false;
    }
    return result;
  }

  @Override
  final void sort() {
    final int count;
    ArrayList<String> classes;
    ArrayList<String> befores1;
    ArrayList<String> afters1;
    ArrayList<ArrayList<String>> befores2;
    ArrayList<ArrayList<String>> afters2;
    ArrayList<ArrayList<String>> befores3;
    ArrayList<ArrayList<String>> afters3;
    ArrayList<String> dependencies;
    int newIndex;
    int totalDependencies;
    int fixedDependencies;
    Before before;
    After after;

    // classes mirrors the child names. befores2 and afters2 hold each child's resolved targets at
    // the same index. befores1 and afters1 name the children whose annotation value is empty, and
    // befores3 and afters3 hold those children's target lists.
    count = getChildCount();
    classes = new ArrayList<String>(count);
    befores1 = new ArrayList<String>(count);
    afters1 = new ArrayList<String>(count);
    befores2 = new ArrayList<ArrayList<String>>(count);
    afters2 = new ArrayList<ArrayList<String>>(count);
    befores3 = new ArrayList<ArrayList<String>>(count);
    afters3 = new ArrayList<ArrayList<String>>(count);
    totalDependencies = 0;

    for (final TestElementAnchor j : this) {
      classes.add(j.name);
    }
    for (final TestElementAnchor j : this) {
      dependencies = new ArrayList<String>();
      if (j.clazz.get() != null && (before = j.getElementAnnotation(Before.class)) != null) {
        Class<? extends TestElement>[] testCases;
        if ((testCases = before.value()) != null) {
          if (testCases.length > 0) { // specific test elements denoted
            for (final Class<? extends TestElement> k : testCases) {
              // Targets that are not siblings in this container are ignored.
              if (classes.contains(k.getName())) {
                dependencies.add(k.getName());
              }
            }
          } else { // all test elements denoted
            // An empty value means every sibling, the element itself included. The same list
            // object is also kept in befores3 so it can be trimmed below.
            befores1.add(j.name);
            dependencies.addAll(classes);
            befores3.add(dependencies);
          }
        }
      }
      befores2.add(dependencies);
      totalDependencies += dependencies.size();
      dependencies = new ArrayList<String>();
      if (j.clazz.get() != null && (after = j.getElementAnnotation(After.class)) != null) {
        Class<? extends TestElement>[] testCases;
        if ((testCases = after.value()) != null) {
          if (testCases.length > 0) { // specific test elements denoted
            for (final Class<? extends TestElement> k : testCases) {
              if (classes.contains(k.getName())) {
                dependencies.add(k.getName());
              }
            }
          } else { // all test elements denoted
            afters1.add(j.name);
            dependencies.addAll(classes);
            afters3.add(dependencies);
          }
        }
      }
      afters2.add(dependencies);
      totalDependencies += dependencies.size();
    }

    // Children that claim to run before everything are not ordered against each other, so each of
    // them is removed from every such list, itself included. Example: A and B with an empty
    // @Before plus plain C each start with [A, B, C] and end with [C], which leaves 2 of 6
    // dependencies.
    for (final ArrayList<String> j : befores3) {
      for (final String k : befores1) {
        j.remove(k);
        --totalDependencies;
      }
    }

    for (final ArrayList<String> j : afters3) {
      for (final String k : afters1) {
        j.remove(k);
        --totalDependencies;
      }
    }

    // With no remaining dependency, the current order is kept.
    if (totalDependencies == 0) {
      return;
    }
    // Allows up to count passes. Each pass first moves every child in front of its earliest
    // @Before target, then, scanning from the end, behind its latest @After target, keeping the
    // four parallel lists in step. The loop ends early once a pass moves nothing.
    int j = count;
    fixedDependencies = Integer.MAX_VALUE;
    newIndex = 0;
    while (j-- > 0 && fixedDependencies > 0) {
      fixedDependencies = 0;
      // move elements in front of the elements they have to run before
      for (int k = 0; k < count; ++k) {
        int x = k;
        for (final String l : befores2.get(k)) {
          x = Math.min(x, classes.indexOf(l));
        }
        if (x < k) {
          childAnchors.add(x, childAnchors.remove(k));
          classes.add(x, classes.remove(k));
          befores2.add(x, befores2.remove(k));
          afters2.add(x, afters2.remove(k));
          ++fixedDependencies;
          newIndex = x;
        }
      }
      // move elements behind the elements they have to run after
      for (int k = count - 1; k >= 0; --k) {
        int x = k;
        for (final String l : afters2.get(k)) {
          x = Math.max(x, classes.indexOf(l));
        }
        if (x > k) {
          childAnchors.add(x, childAnchors.remove(k));
          classes.add(x, classes.remove(k));
          befores2.add(x, befores2.remove(k));
          afters2.add(x, afters2.remove(k));
          ++fixedDependencies;
          newIndex = x;
        }
      }
    }
    // Returns when a pass moved nothing. If all count passes still moved something, the
    // annotations are taken to conflict.
    if (j >= 0 || fixedDependencies <= 0) {
      return;
    }

    {
      final StringBuilder msg = new StringBuilder("failed to sort child test elements");
      msg.append(" of test ");
      if (isTestScenario()) {
        msg.append("scenario ");
      } else if (isTestPreparation()) {
        msg.append("preparation ");
      }
      msg.append(name);
      msg.append(", there seem to be conflicting @").append(Before.class.getSimpleName()).append(
          " and @").append(After.class.getSimpleName()).append(" annotations");
      msg.append(" among the test elements ");
      // The message names the child that was moved last, followed by its @Before and @After
      // targets.
      msg.append(classes.get(newIndex));
      for (final String i : befores2.get(newIndex)) {
        msg.append(", ").append(i);
      }
      for (final String i : afters2.get(newIndex)) {
        msg.append(", ").append(i);
      }
      throw new IllegalStateException(msg.toString());
    }
  }

  @Override
  final boolean contains(final TestElementAnchor testElementAnchor) {
    boolean result = false;
    if (childAnchors != null) {
      // Matches a direct child by equals, otherwise lets each child search its own subtree.
      result = childAnchors.contains(testElementAnchor);
      for (final TestElementAnchor i : childAnchors) {
        result = result || i.contains(testElementAnchor);
      }
    }
    return result;
  }

  @Override
  final TestElementAnchor get(final Class<? extends TestElement> clazz) {
    TestElementAnchor result = null;
    if (childAnchors != null && clazz != null) {
      final String name = clazz.getName();
      for (final TestElementAnchor j : childAnchors) {
        // The first match in list order wins, with each child's own name checked before its
        // subtree; once a match is found, later children are not searched.
        if (result == null) {
          result = j.name.equals(name) ? j : j.get(clazz);
        }
      }
    }
    return result;
  }

  @Override
  void executeInner(final Configuration config) {
    TestState state;
    // Children run in list order with this anchor's context, and a warning from any child
    // downgrades this anchor to PASSED_CHILD_WARNING.
    for (final TestElementAnchor j : this) {
      state = j.execute(config, context);
      if (state.hasWarned()) {
        updateState(TestState.PASSED_CHILD_WARNING);
      } else if (!state.hasPassed() && (state != TestState.NOT_EXECUTED_NOT_ALLOWED
          && state != TestState.NOT_EXECUTED_NOT_ACCEPTED
          && state != TestState.NOT_EXECUTED_NO_PARAMETER_VALUES)) {
        if (!state.isNotExecuted() && !state.hasFailed()) {
          logError("executeInner", "child " + j.name + "'s test state is still " + state.toString()
              + " after execution");
          throw new IllegalStateException();
        } else {
          updateState(TestState.FAILED_CHILD_FAILED);
        }
      }
    }
    TRexLogger.LOGGER.setTestElement(this, null);
  }

  @Override
  final TestState executeAfter(final Configuration config) {
    // Children already ran in executeInner, so only the accumulated state is returned.
    return getState();
  }
}
