/*
 * Holds a name and a DocumentSig together with a list of DocumentSigEntry items kept in the order
 * they were added; the name and signature are set only at construction.
 */
package seltato;

import java.util.LinkedList;

import welroren.secpki.bo.DocumentSig;

public class DocumentSigBundle {
  private String                     name;
  private DocumentSig              documentSig;
  private LinkedList<DocumentSigEntry> entries = new LinkedList<>();
  
  public DocumentSigBundle(String name, DocumentSig sig) {
    this.name = name;
    this.documentSig = sig;
  }
  
  public String getName() {
    return name;
  }
  
  public DocumentSig getDocumentSig() {
    return documentSig;
  }
  
  public void addEntry(DocumentSigEntry entry) {
    entries.add(entry);
  }

}
