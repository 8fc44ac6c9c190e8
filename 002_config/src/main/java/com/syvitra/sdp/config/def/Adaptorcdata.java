package com.syvitra.sdp.config.def;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Cobrand id template text, written as a CDATA section; the parser already unwraps CDATA on read.
 */
public class Adaptorcdata extends XmlAdapter<String, String>
{
    @Override
    public String unmarshal(String value)
    {
        return value;
    }

    @Override
    public String marshal(String value)
    {
        // Null stays null, so an absent template writes no empty CDATA section.
        return value == null ? null : "<![CDATA[" + value + "]]>";
    }
}
