/*
 * Stand-in for the label printer "Zebra  TLP2844" as the workstation's print system offered it to
 * javax.print: a PrintServiceLookup provider (registered in META-INF/services/javax.print.PrintServiceLookup)
 * with one print service of that name, taking raw bytes (ZPL); each job's bytes are added to the file
 * named by the setting pwfl.printer.file (Shark.conf; the host's applet command may set it).
 */
package com.valdador.pwfl.printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class ZebraPrintServiceLookup extends PrintServiceLookup {

	public static final String FILE_KEY = "pwfl.printer.file";

	private static final PrintService ZEBRA = new ZebraPrintService("Zebra  TLP2844");

	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		if (flavor != null && !ZEBRA.isDocFlavorSupported(flavor)) {
			return new PrintService[0];
		}
		if (attributes != null) {
			for (Attribute a : attributes.toArray()) {
				if (!a.equals(ZEBRA.getAttributes().get(a.getCategory()))) {
					return new PrintService[0];
				}
			}
		}
		return new PrintService[] { ZEBRA };
	}

	@Override
	public PrintService[] getPrintServices() {
		return new PrintService[] { ZEBRA };
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	@Override
	public PrintService getDefaultPrintService() {
		// This stub never names a default printer, so callers have to pick the Zebra service from
		// getPrintServices by its name.
		return null;
	}

	static class ZebraPrintService implements PrintService {

		private static final DocFlavor[] FLAVORS = { DocFlavor.BYTE_ARRAY.AUTOSENSE, DocFlavor.INPUT_STREAM.AUTOSENSE };

		private final PrinterName name;

		ZebraPrintService(String name) {
			this.name = new PrinterName(name, null);
		}

		public String getName() {
			return name.getValue();
		}

		public DocPrintJob createPrintJob() {
			return new ZebraPrintJob(this);
		}

		public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
			// the printer's attributes never change
		}

		public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		}

		public PrintServiceAttributeSet getAttributes() {
			return new HashPrintServiceAttributeSet(name);
		}

		public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
			return category == PrinterName.class ? category.cast(name) : null;
		}

		public DocFlavor[] getSupportedDocFlavors() {
			return FLAVORS.clone();
		}

		public boolean isDocFlavorSupported(DocFlavor flavor) {
			for (DocFlavor f : FLAVORS) {
				if (f.equals(flavor)) {
					return true;
				}
			}
			return false;
		}

		// raw bytes: no job attributes (copies, media ...) are taken

		public Class<?>[] getSupportedAttributeCategories() {
			// The service lists no attribute categories at all, so settings such as copies or
			// media that a real printer service would accept are not taken here.
			return new Class<?>[0];
		}

		public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
			return false;
		}

		public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
			return null;
		}

		public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
			return null;
		}

		public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
			return false;
		}

		public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
			// Every attribute requested is reported back as unsupported, because the service
			// accepts none.
			return attributes == null || attributes.isEmpty() ? null : attributes;
		}

		public ServiceUIFactory getServiceUIFactory() {
			return null;
		}

		@Override
		public String toString() {
			return "Zebra label printer stand-in: " + getName();
		}
	}

	static class ZebraPrintJob implements DocPrintJob {

		private static Logger log = Logger.getLogger(ZebraPrintJob.class);

		private final PrintService service;

		ZebraPrintJob(PrintService service) {
			this.service = service;
		}

		public PrintService getPrintService() {
			return service;
		}

		public PrintJobAttributeSet getAttributes() {
			return new HashPrintJobAttributeSet();
		}

		// the job is done when print returns: there is nothing to report to listeners

		public void addPrintJobListener(PrintJobListener listener) {
		}

		public void removePrintJobListener(PrintJobListener listener) {
		}

		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
		}

		public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
		}

		/**
		 * The request attributes are ignored, and the document's bytes are appended to the file
		 * named by pwfl.printer.file rather than sent to a printer. Registered listeners are
		 * dropped, so no job event ever reaches them.
		 */
		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
			if (!service.isDocFlavorSupported(doc.getDocFlavor())) {
				throw new PrintException(service.getName() + " does not take " + doc.getDocFlavor());
			}
			String path = Shark.getInstance().getProperties().getProperty(FILE_KEY);
			if (path == null || path.trim().isEmpty()) {
				throw new PrintException(service.getName() + ": the setting " + FILE_KEY + " names no file");
			}
			File file = new File(path.trim());
			if (file.getAbsoluteFile().getParentFile() != null) {
				file.getAbsoluteFile().getParentFile().mkdirs();
			}
			try (InputStream in = doc.getStreamForBytes(); OutputStream out = new FileOutputStream(file, true)) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} catch (Exception e) {
				throw new PrintException(e);
			}
			log.info(service.getName() + ": job written to " + file);
		}
	}
}
