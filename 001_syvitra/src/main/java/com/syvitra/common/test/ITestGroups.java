/*
 * Shared string constants naming the unit and functional test groups.
 */
package com.syvitra.common.test;

public interface ITestGroups
{
    public static final String UNIT_TESTS = "unit_test_cases";
    public static final String FUNCTIONAL_TESTS = "functional_test_cases";
}
