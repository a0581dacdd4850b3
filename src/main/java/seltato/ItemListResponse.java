/*
 * A SecPKIResponse subclass that carries a list of ValueHolder items exposed through getItems; its
 * constructors forward an optional code and message to the parent.
 */
package seltato;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

public class ItemListResponse extends SecPKIResponse {
    
	private static final long serialVersionUID = 100009L;
	private List<ValueHolder> items;
	
    public ItemListResponse() {
        super();
    }

    public ItemListResponse(int code, String message) {
        super(code, message);
    }
    
    public List<ValueHolder> getItems() {
    	return this.items;
    }

}
