/*
 * Checks the static helpers of the util package on fixed inputs. These cover URL resolution and
 * clean-up, encryption and compression round trips, directory listing, input validation rules and
 * line wrapping by font width. Each test calls the helpers directly and stands alone, with no
 * screen or page involved.
 */
package com.brivarel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.keystore.HandleKey;

import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

	/**
	 * The base page has a query and a fragment, and every relative result below drops both unless
	 * the reference brings its own query.
	 */
	private static final String BASE = "http://mwp.shop-domain.example/a/b/c.mxml?x=1#f";

	@Test
	public void relativeUrlsResolveAgainstThePage() {
		assertEquals("http://mwp.shop-domain.example/a/b/d.mxml", StringUtil.handleRelURL(BASE, "d.mxml"));
		// Each .. removes one directory, so from /a/b/ it leads to /a/.
		assertEquals("http://mwp.shop-domain.example/a/d?y=2", StringUtil.handleRelURL(BASE, "../d?y=2"));
		// Going up more directories than the path has stops at the host root instead of failing.
		assertEquals("http://mwp.shop-domain.example/z", StringUtil.handleRelURL(BASE, "a/../../../../z"));
		assertEquals("http://mwp.shop-domain.example/r/s", StringUtil.handleRelURL(BASE, "/r/s"));
		// A reference starting with // keeps the base's scheme and replaces the host.
		assertEquals("http://img.example/p.png", StringUtil.handleRelURL(BASE, "//img.example/p.png"));
		assertEquals("http://mwp.shop-domain.example/a/b/c.mxml?q=3", StringUtil.handleRelURL(BASE, "?q=3"));
		assertEquals("https://o.example/x", StringUtil.handleRelURL(BASE, "https://o.example/x"));
		// A base with no path is treated as ending in /.
		assertEquals("http://a.example/b.html", StringUtil.handleRelURL("http://a.example", "b.html"));
	}

	@Test
	public void urlsAreCheckedAndEncoded() {
		assertEquals("http://www.x.example/a%20b?q=%E4%B8%AD", StringUtil.processUrl(" www.x.example/a b?q=中", false));
		// A path with no host cannot be made absolute here and gives null.
		assertNull(StringUtil.processUrl("/relative", false));
		// The first host label and the port are dropped.
		assertEquals("shop-domain.example", StringUtil.getDomain("http://mwp.shop-domain.example:8080/x"));
		assertEquals("/sd/a(1).apk", StringUtil.generateFileName("/sd/a.apk"));
		// A name already ending in (1) gets the next number instead of a second suffix.
		assertEquals("/sd/a(2).apk", StringUtil.generateFileName("/sd/a(1).apk"));
	}

	@Test
	public void packedDataRoundTripsOnlyWithItsKey() throws Exception {
		byte[] xml = "<mxml><body><p>页面</p></body></mxml>".getBytes("UTF-8");
		// The bytes are compressed first and then encrypted with the page key, and the result uses
		// only Base64 characters, as the match below checks.
		byte[] text = CryptUtil.encrypt(GZip.zip(xml), HandleKey.getPageKey());
		String s = new String(text, "UTF-8");
		assertTrue(s.matches("[A-Za-z0-9+/=]+"));
		// A trailing newline, as a line read from a stream would have, does not prevent
		// decryption.
		assertArrayEquals(xml, GZip.unZip(CryptUtil.decryptString(s + "\n", HandleKey.getPageKey())));
		// A wrong key gives null rather than an exception or garbled bytes.
		assertNull(CryptUtil.decryptString(s, "another key"));

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DeflaterOutputStream dout = new DeflaterOutputStream(bout);
		dout.write(xml);
		dout.close();
		// DEFLATE mode reads the zlib stream that DeflaterOutputStream writes, and plain XML read
		// in GZIP mode is not a valid stream, so it gives null.
		assertArrayEquals(xml, GZip.unZip(bout.toByteArray(), GZip.DEFLATE));
		assertNull(GZip.unZip(xml, GZip.GZIP));
	}

	@Test
	public void aPlainFileListsAsNull() throws Exception {
		// File here is the util class, not java.io.File, and listing a regular file rather than a
		// directory returns null.
		assertNull(File.listFiles(java.io.File.createTempFile("util-", ".txt")));
	}

	@Test
	public void inputRules() {
		assertTrue(ValidateInput.isEmpty("  "));
		// The mask 1 | 2 | 4 accepts letters, Chinese characters and digits here but not the
		// exclamation mark.
		assertTrue(ValidateInput.isValidate("ab中12", 1 | 2 | 4));
		assertFalse(ValidateInput.isValidate("ab!", 1 | 2 | 4));
		assertTrue(ValidateInput.isDate("2024-02-29"));
		// 2024 is a leap year and 2023 is not, so only the first 29 February is a date.
		assertFalse(ValidateInput.isDate("2023-02-29"));
		assertTrue(ValidateInput.isEmail("a.b@c.example"));
		assertFalse(ValidateInput.isEmail("a@b"));
		assertFalse(ValidateInput.isIpAddress("256.1.1.1"));
		assertTrue(ValidateInput.isMobileNum("13812345678"));
		assertFalse(ValidateInput.isPostalCode("1000"));
		assertFalse(ValidateInput.isTime("24:00"));
		assertFalse(ValidateInput.isURL("x.example"));
	}

	@Test
	public void textWrapsToTheWidth() {
		Style style = new Style();
		style.setDefaultValues();
		Font font = new Font();
		font.set(style);
		String text = "第一行文字很长需要换行\nsecond";
		int width = font.stringWidth("第一行文");
		// The width is that of the first four characters, so the eleven characters before the
		// newline need several lines, and the newline starts second on a line of its own.
		Vector<String> lines = StringUtil.format(text, font, width, width);
		StringBuffer joined = new StringBuffer();
		for (String line : lines) {
			assertTrue(line, font.stringWidth(line) <= width);
			joined.append(line);
		}
		// Joining the lines without separators gives back the text minus its newline, so wrapping
		// neither drops nor adds characters.
		assertEquals(text.replace("\n", ""), joined.toString());
		assertTrue(lines.size() >= 4);
	}
}
