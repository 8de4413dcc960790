package com.meldetec.basic.pojo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/*
 * This class represents an Alert Message
 */
public final class _AlertMessage
{
	 public enum Type {
		 SERVER( 0x01 ), OWN( 0x02 ), OPERATOR( 0x03 ), UNKNOWN( -1 );
	 
		 private final int id;
		 Type( int id ) { this.id = id; }
	 }
	 public Type type;
	 public String date;
	 public String text;
	 public String id;
	 private boolean read;
	
	 public _AlertMessage( )
	 {
	    type = Type.UNKNOWN;
	 	date = "";
	 	text = "";
	 	read = true;
	 }
	 
	 /**
	  * Copy constructor; type, date and text are copied but id is not, and the copy is always
	  * marked read.
	  */
	 public _AlertMessage( _AlertMessage alert ) {
		 this.type = alert.type;
		 this.date = alert.date;
		 this.text = alert.text;
		 this.read = true;
	 }
		
	 /**
	  * Orders messages by their "dd/MM/yyyy HH:mm:ss" date. The same object, or any argument that
	  * is not a message, compares as 0.
	  */
	 public static final Comparator<Object> COMPARE_MESSAGE = new Comparator<Object>() {
	    @Override
	    public int compare(Object lhs, Object rhs) {
	    	int resultado = 0;
			
	    	if( lhs != rhs && ( lhs instanceof _AlertMessage && rhs instanceof _AlertMessage )  ) {
	    		
	    		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	    		Date date1 = new Date();
	    		Date date2 = new Date();
	    		
	    		// If lhs fails to parse, both dates stay at the call time and compare equal. If
	    		// only rhs fails, lhs is compared against the current time.
	    		try{
	    			 date1 = formato.parse( ((_AlertMessage)lhs).date );
	    			 date2 = formato.parse( ((_AlertMessage)rhs).date );
	    		} catch (ParseException e1) {
	    			e1.printStackTrace();
	    		}
	    		
	    		if( date1 != null ) { 
	    			resultado = date1.compareTo( date2 );
	    		}
			}
			
			return resultado;
	    }
	};
}
