package dk.dortavex.jpview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Drives the one viewer of the test run as a user would: through its input listener, its menus and
 * its dialogs. Steps inside a dialog run from a timer while the dialog's own loop blocks.
 */
final class ViewerHarness {
	static final Display DISPLAY = PdfViewer.DISPLAY;
	private static PdfViewer viewer;

	private ViewerHarness() {
	}

	static PdfViewer viewer() {
		if (viewer == null) {
			viewer = new PdfViewer();
			PdfViewer.SHELL.open();
		}
		return viewer;
	}

	static PdfCanvas canvas() {
		viewer();
		return (PdfCanvas) PdfViewer.SHELL.getChildren()[0];
	}

	static String resource(String name) {
		return new File("src/test/resources", name).getAbsolutePath();
	}

	static void open(String name) {
		viewer().open(resource(name));
		pump(100);
	}

	static void openWithText(String name) {
		open(name);
		for (int i = 0; (i < 500) && (canvas().getText() == null); i++) {
			pump(20);
		}
		assertNotNull("text of " + name, canvas().getText());
	}

	static void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!DISPLAY.readAndDispatch()) {
				sleep(5);
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs a step once the dialog that the caller opens next is up.
	 */
	static void later(Runnable step) {
		DISPLAY.timerExec(400, step);
	}

	/**
	 * Sends a key to the canvas. The listener drops input closer than 10 ms to the last.
	 */
	static void key(int keyCode, int stateMask) {
		sleep(20);
		Event e = new Event();
		e.keyCode = keyCode;
		e.character = (char) keyCode;
		e.stateMask = stateMask;
		canvas().notifyListeners(SWT.KeyDown, e);
	}

	static void key(int keyCode) {
		key(keyCode, 0);
	}

	/**
	 * Sends a mouse event to the canvas; detail is the button, or the wheel count.
	 */
	static void mouse(int type, int x, int y, int detail, int stateMask) {
		sleep(type == SWT.MouseWheel ? 60 : 20);
		Event e = new Event();
		e.x = x;
		e.y = y;
		e.button = detail;
		e.count = detail;
		e.stateMask = stateMask;
		canvas().notifyListeners(type, e);
	}

	static void wheel(int count) {
		mouse(SWT.MouseWheel, 0, 0, count, 0);
	}

	static int page() {
		return canvas().getCurrentPage();
	}

	/**
	 * Answers the message box that the caller opens next with Enter; true once it was answered.
	 */
	static AtomicBoolean answerMessage() {
		AtomicBoolean answered = new AtomicBoolean();
		DISPLAY.timerExec(600, () -> {
			answered.set(true);
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
				Event e = new Event();
				e.type = type;
				e.keyCode = SWT.CR;
				e.character = SWT.CR;
				DISPLAY.post(e);
			}
		});
		return answered;
	}

	static Shell shell(String title) {
		for (Shell shell : DISPLAY.getShells()) {
			if (!shell.isDisposed() && title.equals(shell.getText())) return shell;
		}
		fail("no window " + title);
		return null;
	}

	static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Composite) found.addAll(controls((Composite) child, type));
		}
		return found;
	}

	static void click(Shell shell, String text) {
		for (Button button : controls(shell, Button.class)) {
			if (text.equals(button.getText())) {
				if ((button.getStyle() & SWT.RADIO) != 0) button.setSelection(true);
				if ((button.getStyle() & SWT.CHECK) != 0) button.setSelection(!button.getSelection());
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		fail("no button " + text);
	}

	static void type(Shell shell, String text) {
		controls(shell, Text.class).get(0).setText(text);
	}

	/**
	 * The texts of a window's labels and fields.
	 */
	static List<String> texts(Shell shell) {
		List<String> texts = new ArrayList<String>();
		for (Label label : controls(shell, Label.class)) texts.add(label.getText());
		for (Text text : controls(shell, Text.class)) texts.add(text.getText());
		return texts;
	}

	static void menu(String text) {
		for (MenuItem header : PdfViewer.SHELL.getMenuBar().getItems()) {
			for (MenuItem item : header.getMenu().getItems()) {
				if (text.equals(item.getText())) {
					item.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		}
		fail("no menu item " + text);
	}

	/**
	 * Counts the canvas pixels on screen that match.
	 */
	static int pixels(Predicate<RGB> match) {
		PdfCanvas canvas = canvas();
		canvas.redraw();
		pump(200);
		Rectangle area = canvas.getClientArea();
		Image image = new Image(DISPLAY, area.width, area.height);
		GC gc = new GC(canvas);
		gc.copyArea(image, 0, 0);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		int count = 0;
		for (int y = 0; y < data.height; y++) {
			for (int x = 0; x < data.width; x++) {
				if (match.test(data.palette.getRGB(data.getPixel(x, y)))) count++;
			}
		}
		return count;
	}
}
