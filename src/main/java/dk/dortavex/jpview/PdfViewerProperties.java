package dk.dortavex.jpview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Print settings kept in a properties file in the user's home folder. The file is read once and
 * written whenever a value is set.
 */
public final class PdfViewerProperties {
	private static final String ORIENTATION = "orientation";
	private static final String PAGE_SIZING = "pageSizing";

	private final File file = new File(System.getProperty("user.home"), ".jpview.properties");
	private final Properties properties = new Properties();

	public PdfViewerProperties() {
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			// no stored settings yet
		}
	}

	public String getOrientation() {
		return properties.getProperty(ORIENTATION);
	}

	public String getPageSizing() {
		return properties.getProperty(PAGE_SIZING);
	}

	public void setOrientation(int orientation) {
		set(ORIENTATION, orientation);
	}

	public void setPageSizing(int pageSizing) {
		set(PAGE_SIZING, pageSizing);
	}

	private void set(String key, int value) {
		properties.setProperty(key, Integer.toString(value));
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "JPview");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
