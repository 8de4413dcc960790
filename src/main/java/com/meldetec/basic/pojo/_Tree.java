/*
 * Describes one node of a tree linked through its parent id, with a title, an answer, an icon and
 * an optional alert code. COMPARE_ALERT sorts nodes by their order field, ascending.
 */
package com.meldetec.basic.pojo;

import android.graphics.Bitmap;

import java.util.Comparator;

public final class _Tree
{
	 public int level;
	 public int idTree;
	 public int idFather;
	 public int order;
	 public String title;
	 public String answer;
	 public int idIconText;
	 public Long alertCode;
	 public Bitmap icon; 
	 
	 public static final Comparator<Object> COMPARE_ALERT = new Comparator<Object>()
	 {
	     @Override
	     public int compare(Object lhs, Object rhs)
	     {
	    	 int resultado = 0;
			
	    	 if( lhs != rhs && ( lhs instanceof _Tree && rhs instanceof _Tree )  )
	    	 {
	    		 Integer _priority1 =  new Integer(((_Tree)lhs).order);
	    		 Integer _priority2 =  new Integer(((_Tree)rhs).order);
				
	    		 // Orders 2 and 5 give -1; the same reference or an operand that is not a node
	    		 // gives 0.
	    		 resultado = _priority1.compareTo(_priority2);
	    	 }
			
	    	 return resultado;
	     }
	 };
}
