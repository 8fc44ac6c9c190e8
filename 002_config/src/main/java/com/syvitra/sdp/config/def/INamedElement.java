/*
 * Exposes the name by which NamedElementList entries are looked up.
 */
package com.syvitra.sdp.config.def;

public interface INamedElement
{
    String getName();
}
