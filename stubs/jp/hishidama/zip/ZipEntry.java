// Replacement for the hishidama zip library's entry, handing on to zip4j's file header.
package jp.hishidama.zip;

import net.lingala.zip4j.model.FileHeader;

public class ZipEntry {

	private final String name;

	/** The header zip4j read for this entry; null for an entry that is being written. */
	final FileHeader header;

	public ZipEntry(String name) {
		this(name, null);
	}

	ZipEntry(String name, FileHeader header) {
		this.name = name;
		this.header = header;
	}

	public String getName() {
		return name;
	}
}
