// Replacement for the hishidama zip library's writer, handing on to zip4j: entries encrypted with
// the traditional PKWARE encryption under the password, names in the given charset.
package jp.hishidama.zip;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class ZipOutputStream extends OutputStream {

	private final OutputStream out;
	private final Charset charset;
	private char[] password;
	/** zip4j takes the password when it is built, so it is built at the first entry. */
	private net.lingala.zip4j.io.outputstream.ZipOutputStream zip;

	public ZipOutputStream(OutputStream out, String encoding) {
		this.out = out;
		this.charset = Charset.forName(encoding);
	}

	public void setPassword(byte[] password) {
		this.password = new String(password, Charset.forName("UTF-8")).toCharArray();
	}

	public void putNextEntry(ZipEntry entry) throws IOException {
		if (zip == null) {
			zip = new net.lingala.zip4j.io.outputstream.ZipOutputStream(out, password, charset);
		}
		ZipParameters parameters = new ZipParameters();
		parameters.setFileNameInZip(entry.getName());
		if (password != null) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
		}
		zip.putNextEntry(parameters);
	}

	@Override
	public void write(int b) throws IOException {
		zip.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		zip.write(b, off, len);
	}

	public void closeEntry() throws IOException {
		zip.closeEntry();
	}

	@Override
	public void close() throws IOException {
		if (zip != null) {
			zip.close();
		} else {
			out.close();
		}
	}
}
