package com.syvitra.sdp.common.test;

/**
 * Defines the group names for unit and functional test cases.
 */
public interface ITestGroups {
    /**
     * Group names used to tag tests as unit or functional.
     */
    String UNIT_TESTS = "unit_test_cases";
    
    String FUNCTIONAL_TESTS = "functional_test_cases";
}
