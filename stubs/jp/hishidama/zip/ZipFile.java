// Replacement for the hishidama zip library's reader, handing on to zip4j: password zips with the
// traditional PKWARE encryption, entry names in the given charset.
package jp.hishidama.zip;

import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZipFile {

	private final net.lingala.zip4j.ZipFile zip;

	public ZipFile(String name, String encoding) {
		zip = new net.lingala.zip4j.ZipFile(new File(name));
		zip.setCharset(Charset.forName(encoding));
	}

	public void setPassword(byte[] password) {
		zip.setPassword(new String(password, Charset.forName("UTF-8")).toCharArray());
	}

	/**
	 * zip4j checks every entry's CRC when its end is read, and throws when it does not match, so
	 * the check is always on.
	 */
	public void setCheckCrc(boolean checkCrc) {
	}

	public Iterator<ZipEntry> getEntriesIterator() throws IOException {
		List<ZipEntry> entries = new ArrayList<ZipEntry>();
		for (FileHeader header : zip.getFileHeaders()) {
			entries.add(new ZipEntry(header.getFileName(), header));
		}
		return entries.iterator();
	}

	/**
	 * Throws when the password is wrong; a damaged entry throws when its end is read.
	 */
	public InputStream getInputStream(ZipEntry entry) throws IOException {
		return zip.getInputStream(entry.header);
	}

	public void close() throws IOException {
		zip.close();
	}
}
