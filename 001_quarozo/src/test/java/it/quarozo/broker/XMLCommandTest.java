/*
 * Checks that XMLCommand.getDval returns the dval of the n-th dtl element with the given dtype,
 * counting from zero.
 */
package it.quarozo.broker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Reading dispatcher values from a server response.
 */
public class XMLCommandTest {

	@Test
	public void getDvalFromPosition() {
		String rsp = "<rsp><dtl dtype=\"rel\" dval=\"a\"/><dtl dtype=\"rel\" dval=\"b\"/><dtl dtype=\"rel\" dval=\"c\"/></rsp>";
		assertEquals("a", XMLCommand.getDval(rsp, "rel", 0));
		assertEquals("b", XMLCommand.getDval(rsp, "rel", 1));
		assertEquals("c", XMLCommand.getDval(rsp, "rel", 2));
	}
}
