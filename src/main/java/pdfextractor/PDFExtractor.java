/*
 * Entry point whose main ignores its arguments and returns immediately.
 */
package pdfextractor;

public class PDFExtractor {

    public static void main(String[] args) {
    }
    
}
