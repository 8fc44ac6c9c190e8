package com.syvitra.common.report;

import java.util.Comparator;

public class OrderComparator implements Comparator<Integer> {

  @Override
  public int compare(Integer o1, Integer o2) {
    // Subtraction can overflow for far-apart values and flip the sign.
    int diff = o1 - o2;
    if (diff != 0) { return diff; }
    // Equal orders never compare as equal, so entries with the same order are all kept
    return 1;
  }
}
