/*
 * Builds a URL and query string from a base URL and ordered parameters. The constructor splits any
 * query already in the base into pairs stored as given, setParam adds or replaces a pair, and
 * toString joins them back in first-insertion order.
 */
package unnamed;

import java.util.Vector;

public final class QueryBuilder
{
    private final Vector keys;
    private final Vector values;
    private final String baseUrl;

    /**
     * "h/p?a=1&b" gives base "h/p", a="1" and b=""; a part without '=' gets an empty value.
     */
    public QueryBuilder(String baseUrl) {
    keys = new Vector();
    values = new Vector();
    int index;
	if((index=baseUrl.indexOf('?'))==-1) {
		this.baseUrl=baseUrl;
		return;
	} 
	this.baseUrl=baseUrl.substring(0,index);
	String query=baseUrl.substring(index+1);
	while(query.length()>0) {
		int end=query.indexOf('&');
		if(end==-1) end=query.length();
		index=query.indexOf('=');
		if(index==-1||index>end) index=end;
		String param=query.substring(0,index);
		String value;
		int valueStart=Math.min(index+1,end);
		if((index=query.indexOf('&'))!=-1) {
			value=query.substring(valueStart,index);
		} else {
			value=query.substring(valueStart);
		}
		setParam(param,value,false);
		if(index==-1)
			break;
		query=query.substring(index+1);
	}
	
	}
   /**
    * Replacing a key keeps its original position; encoding happens here, not in toString.
    */
   public final void setParam(String key,String value,boolean encode) {
       String value_encoded=encode?TypeDescriptor.encodeUrl(value):value;
       int index;
       if ((index=keys.indexOf(key))==-1)
       {
          keys.addElement(key);
          values.addElement(value_encoded);
       }
       else
       {
           keys.setElementAt(key,index);
           values.setElementAt(value_encoded,index);
       }
   }

   public final void setIntParam(String key,int amount) {
       setParam(key, Integer.toString(amount), true);
   }

   public final String toString() {
       StringBuffer buffer = new StringBuffer();
       buffer.append(baseUrl);
       for(int i=0; i < keys.size(); i++) {
           buffer.append(i==0 ? '?' : '&');
           buffer.append(keys.elementAt(i));
           buffer.append('=');
           buffer.append(values.elementAt(i));
       }
       return buffer.toString();
   }
}
