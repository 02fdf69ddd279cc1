/*
 * Applet that shows one button and, when it is pressed, prints a barcode label for a value read
 * from the hosting web page. init reads applet parameters through GetParameters, builds the button
 * from them and registers the applet as its listener. actionPerformed calls readValue, which
 * evaluates a JavaScript expression in the page through reflection, then finds a print service by
 * name, builds a label command string around the value and sends it as raw bytes. sParam, set from
 * parameters or through setParam, only decides whether that command string is built.
 */
package com.talrarex.applets;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.standard.PrinterName;
import javax.swing.JApplet;
import javax.swing.JButton;

public class PrintBarcodeP0004 extends JApplet implements ActionListener {
	
	private String sUserName;
	private String sButtonName;
	private String sParam;
	private JButton b1 = null;
	
	public PrintBarcodeP0004() throws HeadlessException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public String getAppletInfo() {
		return "This is my default applet created by Eclipse";
	}
	
	/**
	 * Each parameter falls back to a fixed default when the page does not supply it, so
	 * sButtonName, sUserName and sParam are non-null after this runs.
	 */
	void GetParameters()
	{
		System.out.println("getParam");
		String sPrinterName="";
		
		sButtonName = getParameter("buttonName");
		System.out.println("sButtonName:"+sButtonName);
		if (sButtonName==null)
		{
			sButtonName="Drukuj kod";
		}
		System.out.println("sButtonName:"+sButtonName);
		//userName
		  String param;
		  param = this.getParameter("userName");
		  
	      if (param != null) {
	    	  sUserName=param;
	      }
	      else
	      {
	    	  sUserName="j.doe";
	      }
	      //param
		  param = this.getParameter("param");
		  
	      if (param != null) {
	    	  sParam=param;
	      }
	      else
	      {
	    	  sParam="TEST";
	      }
		  
	      //printerName
		  param = this.getParameter("printerName");
		  
	      if (param != null) {
	    	  sPrinterName=param;
	      }
	      else
	      {
	    	  sPrinterName="TEST";
	      }
	}
	
	/**
	 * Overwrites sParam with sValue whatever sName is; sName is only logged.
	 */
	public void setParam(String sName, String sValue)
	{
		System.out.println("setParam");
		System.out.println("setParam:"+sName);
		System.out.println("setParam:"+sValue);
		sParam=sValue;
	}
	
	@Override
	public void init() {
		String sUser;
		sUser=System.getProperty("user.name");
		
		System.out.println("sUser:"+sUser);
		
		// Must run before the button is created, because the button label comes from sButtonName.
		GetParameters();
		
		
		  Container cp = getContentPane(); 
		  cp.setLayout(new java.awt.FlowLayout()); 
		  b1 = new JButton(sButtonName); 
		  System.out.println("Set size2");
	      b1.setSize(100, 20); 
		  cp.add(b1);
		  b1.addActionListener(this);
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {

	}

	
	public String readValue(String sFunctionName)
	{
		
			              String jscmd=sFunctionName;
			              String jsresult = "";
			             
			              // the following code allows compiling and running when no browser available
			              try {
			                        //Lookup and invoke getWindow() method
			                        Method getw = null;
			                        Method eval = null;
			                        Object jswin = null;
			                        // JSObject is loaded by name so the applet compiles and loads
			                        // without the browser plugin library; if the class is absent,
			                        // the catch below turns the failure into the returned text.
			                        Class c=Class.forName("netscape.javascript.JSObject");
			                        Method[] ms = c.getMethods();
			                        for(int i=0;i<ms.length;i++){
			                             if(ms[i].getName().compareTo("getWindow")==0)
			                                  getw=ms[i];
			                             else if(ms[i].getName().compareTo("eval")==0)
			                                  eval=ms[i];
			                        }
			                        Object[] args=new Object[1];
			                        args[0]=this;
			                        // getWindow is static, so the receiver argument is ignored;
			                        // args[0] is this applet, which selects the window of the page
			                        // hosting it.
			                        jswin=getw.invoke(c, args);
			                        //Lookup and invoke eval()
			                        args[0]=jscmd;
			                        Object result = eval.invoke(jswin, args);
			                        
			                        if( result instanceof String )
			                        	jsresult=(String)result;
			                        else
			                        	jsresult=result.toString();
			                   } catch (InvocationTargetException ite) {
			                        // On any failure the method does not throw; it returns the
			                        // exception's text, which the caller then uses like a page
			                        // value.
			                        jsresult = "" + ite.getTargetException();
			                   } catch (Exception e) {
			                        jsresult = "" + e;
			                   }
			                   
			            System.out.println("jsresult:"+jsresult);
			            return jsresult;
			
	}
	
	public void actionPerformed(ActionEvent evt) {
		// Asks the page to evaluate readValueFromTask('id_pudla'); its result, converted to a
		// string, is the value encoded on the label.
		String barcodeValue=readValue("readValueFromTask('id_pudla')");
		
		
		System.out.println("sText:"+barcodeValue);
		
		String sPrinterName="";
		String sPropPrinterName="Zebra  TLP2844";
		
		try 
		 {
			PrintService psZebra=null;
			PrintService[] services = PrintServiceLookup.lookupPrintServices( null, null );
			// Only its length is logged; the search below walks services.
			PrintService services2[] = PrinterJob.lookupPrintServices();
			System.out.println("services2.length:"+services2.length);
			 System.out.println("services.length:"+services.length);
			 
			 for ( int i = 0; i < services.length; i++ ) 
			 {
			    PrintServiceAttribute attr = services[i].getAttribute( PrinterName.class );
			    sPrinterName = ((PrinterName)attr).getValue();
			    System.out.println("sPrinterName:"+sPrinterName+"<->"+"sPropPrinterName:"+sPropPrinterName);
			    // Substring match: a service is chosen when its name contains the fragment
			    // anywhere, double space included, and the break keeps the first match in lookup
			    // order.
			    if(sPrinterName.indexOf(sPropPrinterName)>=0)
			    {
			    	psZebra=services[i];
			    	break;
			    }
			 }
			 
			
			 // With no matching service the method returns without printing anything.
			 if ( psZebra == null ) 
			 {
				 System.out.println("Zebra printer is not found.");
				 return;
			 }
			 System.out.println("Zebra printer is found.: "+sPrinterName);
			 
			 DocPrintJob job = psZebra.createPrintJob(); 
			 if ( job == null ) 
			 {
				 System.out.println("Job null");
			 }
			
			 Date dt=new Date(); 
			 SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			 String currentDate = sdf.format(dt);
			
			String s="";
			
			// When sParam is null, s stays empty and an empty document is sent; otherwise the
			// value appears twice, once as barcode data and once as readable text.
			if(sParam!=null)
			{
					s="^XA^FO20,20^CF0,20^BY2^BCN,100,N^FD"+barcodeValue+"^FS"+
					  "^CF0,25^FO140,130^FD"+barcodeValue+"^FS^XZ";

			}
			
				// getBytes uses the platform default charset, so characters in the value are
				// encoded according to the machine running the applet.
				byte[] by = s.getBytes();
				
				System.out.println("WYDRUK:"+s);
				
				// AUTOSENSE lets the print service detect the data type, so the bytes reach the
				// printer as raw commands rather than being rendered.
				DocFlavor  flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
				Doc doc = new SimpleDoc(by, flavor, null);
				
				if ( job == null ) 
				{
					System.out.println("doc null");
				}
				
				// A failed print is only logged, and the success line below is printed either way.
				try
				{
					job.print(doc, null);
				}
				catch(Exception e)
				{
					System.out.println(e.getLocalizedMessage());
				}
				
				System.out.println("WYDRYK OK:");
			
		 } 
		 catch(Exception e) 
		 {
		     // Failures in lookup or job creation are printed and swallowed, so a button click
		     // never propagates an exception.
		     e.printStackTrace();
		 } 
	}

}
