/*
 * Holds one alert message with its type, text, id, a date kept as text and a read flag that both
 * constructors set to true. COMPARE_MESSAGE orders alerts by time by parsing those date strings,
 * so sorting only works when dates follow its day-first pattern.
 */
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
	 /**
	  * Each type carries a numeric code; UNKNOWN (-1) is what a message built with no arguments
	  * gets.
	  */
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
	  * Copy constructor; type, date, text and id are copied, and the copy is always marked read.
	  */
	 public _AlertMessage( _AlertMessage alert ) {
		 this.type = alert.type;
		 this.id = alert.id;
		 this.date = alert.date;
		 this.text = alert.text;
		 this.read = true;
	 }

	 public Type getType() { return type; }
	 public void setType( Type type ) { this.type = type; }
	 public String getDate() { return date; }
	 public void setDate( String date ) { this.date = date; }
	 public String getText() { return text; }
	 public void setText( String text ) { this.text = text; }
	 public void setId( String id ) { this.id = id; }
		
	 public static final Comparator<Object> COMPARE_MESSAGE = new Comparator<Object>() {
	    @Override
	    public int compare(Object lhs, Object rhs) {
	    	int resultado = 0;
			
	    	if( lhs != rhs && ( lhs instanceof _AlertMessage && rhs instanceof _AlertMessage )  ) {
	    		
	    		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	    		// Both dates start as the current time. If the left date fails to parse, the right
	    		// one is never parsed and both stay near the current time.
	    		Date date1 = new Date();
	    		Date date2 = new Date();
	    		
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
			
			// The same reference, a non-alert operand or equal dates all give 0.
			return resultado;
	    }
	};
}
