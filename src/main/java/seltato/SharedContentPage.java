/*
 * Renders the shared-content page for an external link. The entries are serialized into a
 * JavaScript array literal placed at %sharedaccessdata%. Each document or folder becomes an object
 * with its notes. Documents also get a download link built from the session's shared-access text,
 * the link token, the document id and resource type 201. Without an external session, the secret
 * comes from the request parameter, and no entries, token or permissions are written.
 */
package seltato;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SharedAccess;

public class SharedContentPage extends PortalTemplatePage {

    private boolean accessOnce;
    private List<Entity> entries;

    public SharedContentPage(SecSignWebHandler request, List<Entity> entries, boolean accessOnce, Connection c) {
        super(request, "portal_sharedcontent.html", c);
        this.entries = entries;
        this.accessOnce = accessOnce;
    }

    @Override
    protected void applySiteValues(StringBuilder pattern) {
        AbstractServerSession serverSession = super.getSession();
        // The password dialog is shown only when the request has errors, and the SecSignID block
        // only when a server session with a login identifier exists.
        boolean displaypwddialog = request.hasErrors();
        boolean displaysecsignid = serverSession != null && serverSession.getLoginIdentifier() != null; 
        
        super.applySiteValues(pattern);
        
        ExternalLinkSession externalSession = (ExternalLinkSession) super.getSession();
        SharedAccess sharedaccess = null;
        String encr = "";
        StringBuilder contentBuilder = new StringBuilder();
        String secretStr;
        // Without an external session the entries are ignored, encr stays "" and
        // %sharedaccessdata% is empty.
        if (externalSession == null) {
            RequestParams sharedAccessRequest = getRequestContext();
            secretStr = sharedAccessRequest.getParameter("secret");
            if (secretStr != null) {
                // The secret is JS-escaped because it is written into page script.
                secretStr = StringUtils.escapeJs(secretStr);
            }
            
        } else {
            secretStr = externalSession.getLinkUrl();
            if (secretStr != null) {
                secretStr = StringUtils.escapeJs(secretStr);
            }
            encr = externalSession.getLinkToken();
            sharedaccess = externalSession.getSharedAccess();
            // A null or empty entry list leaves contentBuilder empty, so the placeholder becomes
            // "".
            if (entries != null && !entries.isEmpty()) {
                for (Iterator<Entity> it = entries.iterator(); it.hasNext();) {
                    Entity entry = it.next();
                    Note[] notices = null;
                    contentBuilder.append("\t{\n\t\t");
                    if (entry instanceof SdeDocument) {
                        SdeDocument doc = (SdeDocument) entry;
                        long docid = doc.getId();
                        long folderid = doc.getFolderId();
                        // Resource type 201 marks documents. The same value is written to
                        // %typedocument_encr% below, so both must stay equal.
                        int type = 201;
                        // For example, with shared-access text T, token K and document 5, the link
                        // is T&encr=K&resourceid=5&resourcetype=201.
                        String link = externalSession.getSharedAccessText() + "&" + "encr"
                                + "=" + encr + "&" + "resourceid" + "=" + docid + "&"
                                + "resourcetype" + "=" + type;
                        String docname = doc.getName();
                        long doclen = doc.getSize();
                        
                        // Names are JS-escaped for the double-quoted string.
                        contentBuilder.append("name:\"" + StringUtils.escapeJs(docname) + "\",\n\t\t");
                        contentBuilder.append("id:\"" + docid + "\",\n\t\t");
                        contentBuilder.append("folderid:\"" + folderid + "\",\n\t\t");
                        contentBuilder.append("type:\"" + type + "\",\n\t\t");
                        contentBuilder.append("size:\"" + doclen + "\",\n\t\t");
                        contentBuilder.append("link:\"" + link + "\"");
                        
                        notices = doc.getNotes();
                    } else if (entry instanceof Folder) {
                        Folder folder = (Folder) entry;
                        long folderid = folder.getId();
                        contentBuilder.append("name:\"" + StringUtils.escapeJs(folder.getName()) + "\",\n\t\t");
                        contentBuilder.append("id:\"" + folderid + "\",\n\t\t");
                        // Folders carry type 7 and no size or link.
                        contentBuilder.append("type:\"7\"");
                        
                        notices = folder.getNotes();
                    }
                    
                    // Notes are only written when the entry returned a note array. An entry that
                    // is neither a document nor a folder becomes an empty object.
                    if (notices != null) {
                        contentBuilder.append(",\n\t\tnotices:[");
                        for (int i = 0; i < notices.length; i++) {
                            contentBuilder.append("\n\t\t\t\t{");
                            Note notice = notices[i];
                            contentBuilder.append("date:" + notice.getCreationDate().getTime() + ",\n\t\t\t\t");
                            byte[] noteBytes = notice.getData();
                            // The note bytes are decoded with the request charset and then
                            // JS-escaped, so quotes and line breaks in notes do not end the
                            // string.
                            String noteStr = new String(noteBytes, HttpRequestContext.getCharset());
                            contentBuilder.append("note:\"" + StringUtils.escapeJs(noteStr) + "\"")
                                    .append("}");
                            // A comma is written between notes but not after the last one. Two
                            // notes give {..},{..}.
                            if (i < notices.length - 1) {
                                contentBuilder.append(",");
                            }
                        }
                        contentBuilder.append("\n\t\t]");
                    }
                    
                    contentBuilder.append("\n\t}");
                    // Entries are separated by ", " only when another one follows, so the list has
                    // no trailing comma.
                    if (it.hasNext()) {
                        contentBuilder.append(", ");
                    }
                }
                
            }
        }
        
        // The keys and values are matched by position. %pwd_encr% gets the link token, or "" when
        // there is no external session.
        StringUtils.replacePlaceholders(pattern,
                KeyValueUtil.toMap(new String[]{"%display%", "%display_secsignid%", "%display_accessonce%",
                "%request_mapped%", "%pwd_mapped%", "%pwd_encr_mapped%", "%secretsharedaccess_mapped%", "%read%",
                "%write%", "%delete%", "%typedocument_encr%", "%viewsharedaccess_encr%", "%secret%", "%pwd_encr%",
                "%sharedaccessdata%"},
                new String[]{displaypwddialog ? "block" : "none", displaysecsignid ? "block" : "none",
                accessOnce ? "block" : "none", "request", "pwd", "encr", "secret",
                sharedaccess != null ? sharedaccess.getReadPermission().toString() : "false",
                sharedaccess != null ? sharedaccess.getExportPermission().toString() : "false",
                sharedaccess != null ? sharedaccess.getRemovePermission().toString() : "false",
                String.valueOf(201), "viewsharedcontent", secretStr, encr, contentBuilder.toString()}), false);
    }

}
