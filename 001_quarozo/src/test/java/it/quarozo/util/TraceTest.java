/*
 * Checks that Trace.reThrow returns a given SQLException, here a timeout subclass, as the same
 * object rather than a wrapper.
 */
package it.quarozo.util;

import static org.junit.Assert.assertSame;

import java.sql.SQLException;
import java.sql.SQLTimeoutException;

import org.junit.Test;

/**
 * Translating failures to SQLException.
 */
public class TraceTest {

	@Test
	public void reThrowKeepsAnySqlException() {
		SQLException e = new SQLTimeoutException("timeout", "HYT00", 7);
		assertSame(e, Trace.reThrow(this, "init", e));
	}
}
