/*
 * Serves the REST resource for SAML response attributes, always scoped to the caller's effective
 * organization. GET returns either one attribute's details (when a path id is given) or all of the
 * org's attributes keyed by id. POST/PUT creates an attribute, or updates one when an id is given,
 * and DELETE removes the ids given in the path. Each operation first checks a named permission
 * through session.isAllowed, and for an existing record it also compares the stored org id with
 * getEffectiveOrgId. Handlers leave their result in the inherited data field, and getIndexPage
 * later reads that field to fill the HTML dialog templates. For that reason the handler must run
 * before the page is built.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SamlAttrSrvProv;
import welroren.mobile.bo.SamlRespAttrib;
import welroren.user.bo.PersonDataType;

/**
 * Provides access to dialog data for saml response attributes (create and update).
 */
public class SamlRespAttribDialog extends RestRequestHandler2 {
    
    public SamlRespAttribDialog(SecSignWebHandler requestHandler) {
        super(requestHandler);
    }

    /**
     * The number of path parameters picks the branch. A request with one path segment such as "42"
     * yields getAttributeDetails(42). A request with none yields the org-wide list.
     */
    @Override
    protected void handleGet(RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException {
        if (getPathParamCount() > 0) {
            data = getAttributeDetails(getPathParamAsLong(0), requestContext, connection);
        }
        else {
            data = getAttributeList(requestContext, connection);
        }
    }

    /**
     * With an id, the update returns nothing and data is not replaced, so the redirect key is
     * written into whatever map data already holds. Without an id, data becomes the map of the
     * newly created entity.
     */
    @Override
    protected void handlePostOrPut(RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException {
        if (getPathParamCount() > 0) {
            updateAttribute(getPathParamAsLong(0), requestContext, connection);
            // a browser's form post is answered with the attribute's page
            if (serviceContext.isHtmlResponse()) {
                data.put("sendredirect", getRestUrl());
            }
        }
        else {
            data = createAttribute(requestContext, connection);
        }
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException {
        if (getPathParamCount() > 0) {
            // One path segment may carry several ids, and they are deleted in order. If one id
            // throws a RestException, the loop stops, and the ids before it have already been
            // passed to delete.
            Long[] toDelete = getPathParamLongs(0);
            if (toDelete != null) {
                for (Long id : toDelete) {
                    deleteAttribute(id, requestContext, connection);
                }
            }
            
            // result:
            data = new HashMap<String, Object>();
        }
        else {
            // Deleting the whole collection is not supported, so a DELETE without an id is
            // rejected.
            throw wrongParameterCountException();
        }
    }

    /**
     * The new values come from the request parameters, and attrWhere carries only the id as the
     * match condition. Because buildAttribute runs first, a blank name or an unparsable number
     * answers 400 before the record is even looked up.
     */
    private final void updateAttribute(Long id, RequestContext requestContext, Connection connection)
    throws RestException, ServiceException, SQLException {
        if (!session.isAllowed("welroren.secsignid.rest.v1.SAMLResponseAttribute.updateSamlResponseAttribute", requestContext, connection)) {
            throw new RestException("User '" + session.getUserName() + "' is not allowed to update a saml response attribute.", 403);
        }
        
        SamlRespAttrib attrNew = buildAttribute(true);
        
        SamlRespAttrib attrWhere = new SamlRespAttrib();
        attrWhere.setId(id);
        SamlRespAttribDao dao = new SamlRespAttribDao(requestContext, this.getDataAccess());
        try {
            // make sure the call is in the same organization
            SamlRespAttrib existing = dao.findById(id, connection);
            // A missing record and a record of another org both answer 403, so the caller cannot
            // tell the two cases apart.
            if (existing == null || !getEffectiveOrgId().equals(existing.getOrgId())) {
                throw new RestException("User '" + session.getUserName() + "' is not allowed to update a saml response attribute of another org.", 403);
            }
            dao.update(attrNew, attrWhere, connection);
        } catch (DatabaseException e) {
            throw new RestException("SAML response attribute could not be updated: " + e.getMessage(), 500, e);
        }
    }
    
    /**
     * The checks run in a fixed order: permission, then whether any service provider link
     * references the id, then org ownership, then the fixed flag. Only after all of them pass is
     * the record deleted. Database failures are logged and rethrown as a 500.
     */
    private final void deleteAttribute(Long id, RequestContext requestContext, Connection connection)
    throws ServiceException, SQLException, RestException {
        if (!session.isAllowed("welroren.secsignid.rest.v1.SAMLResponseAttribute.deleteSamlResponseAttribute", requestContext, connection)) {
            throw new RestException("User '" + session.getUserName() + "' is not allowed to delete a saml response attribute.", 403);
        }
        
        Log.info("Deleting saml response attrbute with ID '" + id + "'.");
        
        try {
            SamlAttrSrvProvDao dao = new SamlAttrSrvProvDao(requestContext, getDataAccess());
            // This local probe named data shadows the inherited data field inside the try block.
            // It only serves as the example for the count.
            SamlAttrSrvProv data = new SamlAttrSrvProv();
            data.setRespAttribId(id);
            // The example has only respAttribId set, so this counts every service provider link
            // that uses the attribute. Any count above zero blocks deletion with a 403.
            long amount = dao.count(data, connection);
            if (amount > 0L) {
                throw new RestException("The saml response attribute is in use. Therefore it cannot be deleted", 403);
            }
            
            SamlRespAttribDao srado = new SamlRespAttribDao(requestContext, getDataAccess());
            SamlRespAttrib sra = srado.findById(id, connection);
            // make sure the call is in the same organization
            if (sra == null || !getEffectiveOrgId().equals(sra.getOrgId())) {
                throw new RestException("User '" + session.getUserName() + "' is not allowed to delete a saml response attribute of another org.", 403);
            }
            // Boolean.TRUE.equals treats a null fixedType as not fixed, so only an explicit TRUE
            // protects the record.
            if (Boolean.TRUE.equals(sra.getFixedType())) {
                throw new RestException("The saml response attribute is a fixed attribute. Therefore it cannot be deleted", 403);
            }
            srado.delete(sra, connection);            
            
        } catch (DatabaseException e) {
            Log.error(e);
            throw new RestException("Saml response attribute cannot be deleted: " + e.getMessage(), 500, e);
        }
    }
    
    /**
     * Loads the record and rejects it when it is absent or belongs to another org. It then loads
     * the org's lookup maps, flattens the record through toAttributeMap, and finally adds the
     * format type's name.
     */
    private final Map<String, Object> getAttributeDetails(Long id, RequestContext requestContext, Connection connection) 
    throws RestException, SQLException, ServiceException {
        if (!session.isAllowed("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeDetails", requestContext, connection)) {
            throw new RestException("User '" + session.getUserName() + "' is not allowed to get details of a saml response attribute.", 403);
        }
        
        AttrFrmtTypeDao aftd = new AttrFrmtTypeDao(requestContext, getDataAccess());
        
        SamlRespAttribDao dao = new SamlRespAttribDao(requestContext, getDataAccess());
        SamlRespAttrib sra = dao.findById(id, connection);
        
        // make sure the call is in the same organization
        if (sra == null || !getEffectiveOrgId().equals(sra.getOrgId())) {
            throw new RestException("User '" + session.getUserName() + "' is not allowed to get the details of saml response attribute of another org.", 403);
        }
        
        Map<Long, ExtLdapDir> extLdapDirs = loadExtLdapDirs(getEffectiveOrgId(), connection);
        Map<Long, PersonDataType> personDataTypes = loadPersonDataTypes(getEffectiveOrgId(), connection);
        Map<String, Object> map = toAttributeMap(sra, extLdapDirs, personDataTypes);
        // The key attrfrmttypename is always present. It is null when no format type is set, and
        // otherwise it holds the name found by AttrFrmtTypeDao.findName.
        if (sra.getAttrFrmtTypeId() != null) {
            String type = aftd.findName(sra.getAttrFrmtTypeId(), connection);
            map.put("attrfrmttypename", type);
        }
        else {
            map.put("attrfrmttypename", null);
        }
        
        return map;
    }
    
    private final Map<String,Object> createAttribute(RequestContext requestContext, Connection connection)
    throws RestException, ServiceException, SQLException {
        if (!session.isAllowed("welroren.secsignid.rest.v1.SAMLResponseAttribute.createSAMLResponseAttribute", requestContext, connection)) {
            throw new RestException("User '" + session.getUserName() + "' is not allowed to create a saml response attribute.", 403);
        }
        
        SamlRespAttrib attr = buildAttribute(true);
        // New attributes are always stored as not fixed, which keeps them deletable under the
        // fixed-type check in deleteAttribute.
        attr.setFixedType(Boolean.FALSE);
        SamlRespAttribDao dao = new SamlRespAttribDao(requestContext, this.getDataAccess());
        try {
            dao.saveEntry(attr, connection);
        } catch (DatabaseException e) {
            Log.error(e);
            throw new RestException("SAML response attribute could not be created: " + e.getMessage(), 500, e);
        }
        
        return toMap(attr);
    }
    
    /**
     * Reads the request parameters into a new entity. Only name is required; a blank or missing
     * name answers 400. The enforceRequired flag only records the absent optional fields on the
     * entity and never rejects the request; both callers pass true.
     */
    private final SamlRespAttrib buildAttribute(boolean enforceRequired)
    throws RestException {
        String value = getParameter(new String[]{"name"});
        if (StringUtils.isBlank(value)) {
            throw new RestException("No name for saml response attribute given", 400);
        }
        String name = value;
        
        Long extLdapDirId = null;
        Long attrFrmtTypeId = null;
        Boolean multiValue = null;
        
        // try parsing long values:
        try {
            value = getParameter(new String[]{"extldapdir"});
            if (!StringUtils.isBlank(value)) {
                extLdapDirId = Long.valueOf(value);
            }
            value = getParameter(new String[]{"attrfrmttype"});
            if (!StringUtils.isBlank(value)) {
                attrFrmtTypeId = Long.valueOf(value);
            }
            value = getParameter(new String[]{"multivalue"});
            if (!StringUtils.isBlank(value)) {
                multiValue = Boolean.valueOf(value);
            }     
        } catch (Exception e) {
            Log.error(e);
            throw new RestException("Cannot parse extldapdir and attrfrmttype values: " + e.getMessage(), 400, e);
        }
        
        String sourceAttrName = getParameter(new String[]{"srcattrname"});
        Long srcPersDataTypeId = null;
        
        // If attribute srcattrname is an integer we assume this is an Id of the PersonDataType, 
        // otherwise it is the name of the source attribute
        if (extLdapDirId == null && !StringUtils.isBlank(sourceAttrName)) {
            try {
                srcPersDataTypeId = Long.valueOf(sourceAttrName);
                sourceAttrName = null;
                Log.debug("srcattrname is an integer. Hence, it is interpreted as the personDataTypeId in ExtPersonData in the source database to build a SAML response.");
            } catch (Exception e) {
                // ignored. Source attribute is a simple name
                Log.debug("srcattrname is no integer. Hence, it is interpreted as the name of the source attribute to build a SAML response.");
            }
        }
        
        // The parameter fixedattrname is stored as the fixed attribute value. When it is absent,
        // the value stays null and is reported as missing below.
        String fixedAttrValue = getParameter(new String[]{"fixedattrname"});
        
        // build object
        SamlRespAttrib saml = new SamlRespAttrib();
        // The org id always comes from the session's effective org and never from a request
        // parameter.
        saml.setOrgId(getEffectiveOrgId());
        saml.setName(name);
        saml.setSourceAttrName(sourceAttrName);
        saml.setSrcPersDataTypeId(srcPersDataTypeId);
        saml.setExtLdapDirId(extLdapDirId);
        saml.setAttrFrmtTypeId(attrFrmtTypeId);
        saml.setFixedAttrValue(fixedAttrValue);
        saml.setMultiValue(multiValue);
        
        // When a person data type id was parsed above, sourceAttrName is null here. An attribute
        // read without a directory therefore lists both ExtLdapDirId and SourceAttrName as
        // missing.
        if (enforceRequired) {
            ArrayList<String> missingFields = new ArrayList<String>();
            if (extLdapDirId == null) {
                missingFields.add("ExtLdapDirId");
            }
            if (sourceAttrName == null) {
                missingFields.add("SourceAttrName");
            }
            if (attrFrmtTypeId == null) {
                missingFields.add("AttrFrmtTypeId");
            }
            if (fixedAttrValue == null) {
                missingFields.add("FixedAttrValue");
            }
            if (!missingFields.isEmpty()) {
                saml.setMissingFields(missingFields.toArray(new String[0]));
            }
        }
        
        return saml;
    }
    
    /**
     * The example object has only orgId set, so the query returns the org's attributes. The two
     * lookup maps are loaded once and shared by every attribute in the loop.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getAttributeList(RequestContext requestContext, Connection connection) throws SQLException, RestException {
        // check right
        if (!session.isAllowed("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList", requestContext, connection)) {
            throw new RestException("User '" + session.getUserName() + "' is not allowed to get list of saml response attributes.", 403);
        }
        
        Map<String, Object> map = new HashMap<String, Object>();
        SamlRespAttribDao aD = new SamlRespAttribDao(requestContext, getDataAccess());
        SamlRespAttrib attribProto = new SamlRespAttrib();
        attribProto.setOrgId(getEffectiveOrgId());
        List<SamlRespAttrib> attributes = aD.findByExample(attribProto, connection);
        
        Map<Long, ExtLdapDir> extLdapDirs = loadExtLdapDirs(getEffectiveOrgId(), connection);
        Map<Long, PersonDataType> personDataTypes = loadPersonDataTypes(getEffectiveOrgId(), connection);
        
        // build a dialog map for each attribute, keyed by its id:
        for (SamlRespAttrib attribute : attributes) {
            Map<String, Object> dialogMap = toAttributeMap(attribute, extLdapDirs, personDataTypes);
            // The result map is keyed by the attribute id as a String. Each value is that
            // attribute's dialog map.
            map.put(String.valueOf(attribute.getId()), dialogMap);
        }
        
        return map;
    }
    
    /**
     * Starts from toMap(attr) and then adds or overwrites the dialog keys. References are resolved
     * only through the given maps, and a reference missing from its map is logged and shown as
     * null instead of failing the request.
     */
    private static Map<String, Object> toAttributeMap(SamlRespAttrib attr,
                                                      Map<Long, ExtLdapDir> extLdapDirMap,
                                                      Map<Long, PersonDataType> personDataTypeMap) {
        
        Map<String, Object> map = toMap(attr);
        
        // if srcPersDataTypeId is null (i.e. not a number) then we use source Attribute name,
        // else use description from PersonDataType
        final Long srcPersDataTypeId = attr.getSrcPersDataTypeId();
        map.put("srcpersondatatypeid", srcPersDataTypeId);
        String sourceAttrName;
        // When a person data type id is set, the shown source name is that type's description
        // rather than the stored source attribute name. For example, id 7 with description
        // "E-mail" shows "E-mail".
        if (null != srcPersDataTypeId) {
            PersonDataType personDataType = personDataTypeMap.get(srcPersDataTypeId);
            if (null != personDataType) {
                sourceAttrName = personDataType.getDescription();
            }
            else {
                sourceAttrName = null;
                Log.error("Cannot find the PersonDataType " + srcPersDataTypeId + " referenced by the SamlRespAttrib " + attr.getId() + " to fill the SamlRespAttrib dialog.");
            }
        }
        else {
            sourceAttrName = attr.getSourceAttrName();
        }
        map.put("srcattrname", sourceAttrName);
        
        map.put("extldapdirid", attr.getExtLdapDirId());
        map.put("attrfrmttype", attr.getAttrFrmtTypeId());
        map.put("fixedattrvalue", attr.getFixedAttrValue());
        map.put("multivalue", attr.getMultiValue());
        
        String ldapDirUrl;
        
        // if ExtLdapDirId is null then we use SecSign ID server:
        final Long extLdapDirId = attr.getExtLdapDirId();
        // The directory map holds only the org's own directories. An id pointing to a directory
        // outside that map therefore shows as null, and a null id shows the fixed label for the
        // local server.
        if (null != extLdapDirId) {
            ExtLdapDir extLdapDir = extLdapDirMap.get(extLdapDirId);
            if (extLdapDir != null) {
                ldapDirUrl = extLdapDir.getName();
            }
            else {
                Log.error("Cannot find the ExtLdapDir " + attr.getExtLdapDirId() + " referenced by the SamlRespAttrib " + attr.getId() + " to fill the SamlRespAttrib dialog.");
                ldapDirUrl = null;
            }
        }
        else {
            ldapDirUrl = "SecSign ID Server";
        }
        map.put("extldapdirurl", ldapDirUrl);
        
        return map;
    }

    /**
     * Builds an id-to-directory map of every external LDAP directory whose org id equals refOrgId.
     * A null org id is rejected before any query runs. The DAO is built from
     * RequestContext.current() with a null data access argument, and the query uses the passed
     * connection.
     */
    protected static Map<Long, ExtLdapDir> loadExtLdapDirs(Long refOrgId, Connection connection)
            throws SQLException, RestException {

        ExtLdapDirDao extLdapDirDao = new ExtLdapDirDao(RequestContext.current(), null);

        Map<Long, ExtLdapDir> extLdapDirMap = new HashMap<Long, ExtLdapDir>();
        // if the ExtLdapDir has the same OrgId as attribute we allow it to show
        // in SamlRespAttr
        if (refOrgId == null) {
            throw new RestException("Cannot get details map for ext ldap directories. Org ID is null.");
        }
        ExtLdapDir srcExtLdapDir = new ExtLdapDir();
        srcExtLdapDir.setOrgId(refOrgId);
        List<ExtLdapDir> extLdapDirs = extLdapDirDao.findByExample(srcExtLdapDir, connection);
        for (ExtLdapDir extLdapDir : extLdapDirs) {
            extLdapDirMap.put(extLdapDir.getId(), extLdapDir);
        }

        return extLdapDirMap;
    }

    /**
     * Loads every person data type through findAll and maps each one by id. A null result from
     * findAll yields an empty map, so lookups then simply miss.
     */
    protected static Map<Long, PersonDataType> loadPersonDataTypes(Long refOrgId, Connection connection)
            throws SQLException {

        PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(RequestContext.current(), null);

        Map<Long, PersonDataType> personDataTypeMap = new HashMap<Long, PersonDataType>();
        List<PersonDataType> personDataTypes = personDataTypeDao.findAll(connection);
        if (personDataTypes != null) {
            for (PersonDataType personDataType : personDataTypes) {
                personDataTypeMap.put(personDataType.getId(), personDataType);
            }
        }

        return personDataTypeMap;
    }

    @Override
    protected Set<Integer> getAllowedRequestTypes() {
        return ROLES_1345;
    }  
    
    /**
     * With a path id, the details dialog is built from the single attribute map left in data by
     * handleGet. Without one, the create dialog is built together with the overview of all
     * attributes.
     */
    @Override
    public StringBuilder getIndexPage() {
        if (getPathParamCount() > 0) {
            return buildDetailsDialogHtml();
        }
        else {
            return buildCreateDialogHtml();
        }
    }
    
    private final StringBuilder buildCreateDialogHtml() {
        StringBuilder html = loadPattern("pattern/pattern_saml_servprov_dialog_create_samlrespattr.html");
        
        // After a GET without an id, data is the map keyed by attribute id. That map is what the
        // overview list is built from.
        html.append(buildOverviewList(data, "saml_resp_attr", true));
        
        return html;
    }
    
    private final StringBuilder buildDetailsDialogHtml() {
        // The details page is the create pattern followed by the details pattern. Both are filled
        // by the same placeholder pass below.
        StringBuilder html = loadPattern("pattern/pattern_saml_servprov_dialog_create_samlrespattr.html");
        
        html.append(loadPattern("pattern/pattern_saml_resp_attr_details.html"));
        
        // The template parameters come from data. The checkbox placeholder is set to "checked"
        // only when multivalue is Boolean.TRUE; a null or false value gives an empty string, so
        // the box renders unchecked.
        Map<String, String> map = toTemplateParams(data);
        Boolean b = (Boolean) data.get("multivalue");
        if (Boolean.TRUE.equals(b)) {
            map.put("%multivalueactive%", "checked");
        }
        else {
            map.put("%multivalueactive%", "");
        }
        
        // Replaces the placeholders in html in place, across both appended patterns.
        StringUtils.fillTemplate(html, map);
        
        return html;
    }

}
