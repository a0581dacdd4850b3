/*
 * Reads the id and userName children of a parsed service answer node; a missing child leaves its
 * field null, and toString shows both.
 */
package seltato;

import java.text.ParseException;

/**
 * A signer identity registered at the sign-me service, as its answers name it.
 */
public class SignerIdentity {

    private final String id;
    private final String userName;

    public SignerIdentity(ParsedSignature node) throws ParseException {
        ParsedSignature idNode = node.getChild("id");
        ParsedSignature userNameNode = node.getChild("userName");
        this.id = idNode == null ? null : idNode.getValue();
        this.userName = userNameNode == null ? null : userNameNode.getValue();
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        // userName has no getter, so toString is the only place it shows.
        return "SignerIdentity{id=" + id + ", userName=" + userName + "}";
    }
}
