/*
 * Checks readSettingFile's splitting on one sample: quoted fields each end with '|', a doubled
 * quote becomes one, and the trailing '|' yields an empty last field.
 */
package com.lanrera.pzlmessenger.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

public class PzlUtilTest {

	@Test
	public void readSettingFileKeepsPipesDoubledQuotesAndLineBreaksInsideQuotes() throws Exception {
		String file = "\"a|b\"|\"say \"\"hi\"\"\"|\"line1\nline2\"|";

		assertEquals(Arrays.asList("a|b", "say \"hi\"", "line1\nline2", ""),
				PzlUtil.readSettingFile(new ByteArrayInputStream(file.getBytes("UTF-8"))));
	}
}
