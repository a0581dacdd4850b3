package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigImg;
import welroren.mobile.bo.SecSignID;

/**
 * Serves signature images addressed by exactly one of SecSignId, User or EMail, or by a single
 * path parameter taken as the image ID. Supplying two of the three selectors is rejected with 400.
 */
public class SignatureImageResource extends WorkflowSessionHandler
{
    @Override
    protected Set<Integer> getAllowedRequestTypes()
    {
        return Set.of(1, 4, 5);
    }
    
    /**
     * Get a signature image details
     * 
     * @param requestContext request context
     * @param con database connection
     */
    @Override
    protected void handleGet(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
    {
        // Optional type filter. When it is null, all images of every type are listed or deleted.
        Integer spSignatureImageType = getIntParam("SigImgType");
        
        // SecSignId is checked first, then User, then EMail. Each branch still rejects the other
        // two, so any combination fails with 400 whichever branch is taken.
        if(hasRequestParams(new String[] {"SecSignId"}))
        {
        	// List signature images of given SecSign ID
        	if(hasRequestParams(new String[] {"User", "EMail"}))
        		throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
        	
        	String secSignID = getStringParam("SecSignId");
        	if(StringUtils.isNotEmpty(secSignID))
        		data = listSigImagesBySecSignId(secSignID, spSignatureImageType, requestContext, con);
        	else
        		throw unknownParameterException();
        }
        else if(hasRequestParams(new String[] {"User"}))
        {
        	// List signature images of given user
        	if(hasRequestParams(new String[] {"SecSignId", "EMail"}))
        		throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
        	
        	Long userid = getLongParam("User");
        	if(userid != null)
        		data = listSigImagesByUser(userid, spSignatureImageType, requestContext, con);
        	else
        		throw unknownParameterException();
        }
        else if(hasRequestParams(new String[] {"EMail"}))
        {
        	// List signature images of given email address
        	if(hasRequestParams(new String[] {"SecSignId", "User"}))
        		throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
        	
        	String email = getStringParam("EMail");
        	if(StringUtils.isNotEmpty(email))
        	{
            	// Returns null when no SecSign ID matches, which becomes 404 here. More than one
            	// match is already rejected inside with 409.
            	String secSignID = findSecSignIdByEmail(email, requestContext, con);
        		if(StringUtils.isNotEmpty(secSignID))
            		data = listSigImagesBySecSignId(secSignID, spSignatureImageType, requestContext, con);
            	else
            		throw new RestException("Did not find a SecSign ID for email address '" + email + "'", 404);
        	}
        	else
        		throw unknownParameterException();
        }
        else if(getPathParamCount() == 1)
        {
        	// GET signature image details
        	Long imageId = getLongParam("SPSignatureImage");
        	// A missing or non-numeric image ID reaches getSigImage as null and is answered as not
        	// found.
        	data = getSigImageDetails(imageId, requestContext, con);
        }
        else
        	throw unknownParameterException();
    }

    /**
     * Add a signature image
     * 
     * @param requestContext request context
     * @param con database connection
     */
    @Override
    protected void handlePostOrPut(RequestContext requestContext, Connection con)
		    		throws SQLException, ServiceException, RestException
    {
    	// PUT has no image-ID form. Without one of the three selectors the path itself is
    	// rejected.
    	if(hasRequestParams(new String[] {"SecSignId"}))
    	{
    		// Add new image to SecSign ID
        	if(hasRequestParams(new String[] {"User", "EMail"}))
        		throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
        	
        	String secSignID = getStringParam("SecSignId");
        	if(StringUtils.isNotEmpty(secSignID))
        		data = putSigImageBySecSignId(secSignID, requestContext, con);
        	else
        		throw unknownParameterException();
    	}
    	else if(hasRequestParams(new String[] {"User"}))
    	{
    		// Add new image to given user
        	if(hasRequestParams(new String[] {"SecSignId", "EMail"}))
        		throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
        	
        	Long userid = getLongParam("User");
        	if(userid != null)
        		data = putSigImageByUser(userid, requestContext, con);
        	else
        		throw unknownParameterException();
    	}
    	else if(hasRequestParams(new String[] {"EMail"}))
    	{
    		// Add new image by email address
        	if(hasRequestParams(new String[] {"SecSignId", "User"}))
        		throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
        	
        	String email = getStringParam("EMail");
        	if(StringUtils.isNotEmpty(email))
        	{
            	String secSignID = findSecSignIdByEmail(email, requestContext, con);
        		if(StringUtils.isNotEmpty(secSignID))
            		data = putSigImageBySecSignId(secSignID, requestContext, con);
            	else
            		throw new RestException("Did not find a SecSign ID for email address '" + email + "'", 404);        		
        	}
        	else
        		throw unknownParameterException();
    	}    		
    	else
    		throw wrongParameterCountException();
    }

    /**
     * Delete a signature image
     * 
     * @param requestContext request context
     * @param con database connection
     */
    @Override
    protected void handleDelete(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
    {
        Integer spSignatureImageType = getIntParam("SigImgType");
        
        if(hasRequestParams(new String[] {"SecSignId"}))
        {
        	// Delete signature images of given SecSign ID
        	if(hasRequestParams(new String[] {"User", "EMail"}))
        		throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
        	
        	String secSignID = getStringParam("SecSignId");
        	if(StringUtils.isNotEmpty(secSignID))
        	{
        		// The owning SecSignID is loaded first because deleteSigImages checks access by
        		// its user name.
        		SecSignID auser = getSecSignId(secSignID, requestContext, con);
        		deleteSigImages(auser, spSignatureImageType, requestContext, con);
        	}   		
        	else
        		throw unknownParameterException();
        }
        else if(hasRequestParams(new String[] {"User"}))
        {
        	// Delete signature images of given user
        	if(hasRequestParams(new String[] {"SecSignId", "EMail"}))
        		throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
        	
        	Long userid = getLongParam("User");
        	if(userid != null)
        	{
        		SecSignID auser = getSecSignIdByUserIdId(userid, requestContext, con);
            	deleteSigImages(auser, spSignatureImageType, requestContext, con);
        	} 		
        	else
        		throw unknownParameterException();
        }
        else if(hasRequestParams(new String[] {"EMail"}))
        {
        	// Delete signature images of given email address
        	if(hasRequestParams(new String[] {"SecSignId", "User"}))
        		throw new RestException("Only one parameter allowed in path: SecSignId, User, EMail", 400);
        	
        	String email = getStringParam("EMail");
        	if(StringUtils.isNotEmpty(email))
        	{
            	// Uses the same email resolution as GET, so unknown email gives 404 and ambiguous
            	// email gives 409.
            	String secSignID = findSecSignIdByEmail(email, requestContext, con);
        		if(StringUtils.isNotEmpty(secSignID))
        		{
            		SecSignID auser = getSecSignId(secSignID, requestContext, con);
                	deleteSigImages(auser, spSignatureImageType, requestContext, con);
        		}            	
            	else
            		throw new RestException("Did not find a SecSign ID for email address '" + email + "'", 404);
        	}
        	else
        		throw unknownParameterException();
        }
        else if(getPathParamCount() == 1)
        {
        	// DELETE signature image details
        	Long imageId = getLongParam("SPSignatureImage");
        	// Access, including the fixed-image rule, is checked inside deleteSigImage before
        	// anything is removed.
        	deleteSigImage(imageId, requestContext, con);
        }
        else
        	throw unknownParameterException();
    }

	@Override
	public StringBuilder getIndexPage()
	{
		return null;
	}
	
    /**
     * Find a SecSign ID for a given email address
     * Only use this ID if there is only one (connected to an email address).
     * 
     * @param email email address
     * @param requestContext request context
     * @param con database connection
     * @return the SecSign ID.
     * Returns null if no SecSign ID was found for the given email.
     */
    private final String findSecSignIdByEmail(String email, RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException
    {
        List<String> secSignIds = new SecSignIdQuery(requestContext, getDaoSettings()).findSecSignIds(email, true, getOrgId(), con);

        if(secSignIds.isEmpty())
        	return null;
        else
        {
            // An ambiguous email never falls back to the first match. The caller gets 409 with the
            // email attached.
            if (CollectionHelpers.sizeOf(secSignIds) > 1)
                throw new RestException("Found " + CollectionHelpers.sizeOf(secSignIds) 
                						+ " SecSignID user for email address '" + email + "'.", 409, email);
            else
            	return secSignIds.get(0);            	
        }
    }
    
    /**
     * Get a signature image
     * 
     * @param userId ID of sigImg
     * @param service SignatureAnnotImageService object
     * @param requestContext request context
     * @param con database connection
     * @return the SigImg object
     */
    private final SigImg getSigImage(Long userId, SignatureImageService service, RequestContext requestContext, Connection con) throws ServiceException, SQLException, RestException
    {
		// The ID here is the image ID, as the callers pass it. Null is answered as not found
		// instead of being passed to the service.
		if(userId == null)
    		throw itemNotFoundException("SigImg", userId);

		SigImg image = service.getSignatureImage(userId, con);
		if(image == null)
            throw itemNotFoundException("SigImg", userId);
        
		// Check access to image
		// Load SecSignID of user of image
		SecSignID uid = getSecSignIdByUserIdId(image.getUserIdId(), requestContext, con);
		// Check org
        if(!BooleanUtils.isEqual(uid.getOrgId(), getOrgId()))
        	throw new RestException("User '" + AuthorizationChecker.getUserName() 
				+ "' is not allowed to get signature image details of a user in another org.", 403);
		
		return image;
    }

    /**
     * Get a signature image details
     * Check access permission on signature image and return details
     * 
     * @param userId ID of sigImg
     * @param requestContext request context
     * @param con database connection
     * @return a map containing image details
     */
    private final Map<String, Object> getSigImageDetails(Long userId, RequestContext requestContext, Connection con) throws ServiceException, SQLException, RestException
    {
    	// Get image
		SignatureImageService service = new SignatureImageService(requestContext, getDaoSettings());
		// The org check inside getSigImage runs first. Ownership or the detail permission only
		// applies within the session org.
		SigImg image = getSigImage(userId, service, requestContext, con);
		
		// Check access to image
        if (!AuthorizationChecker.canAccessUser(image.getUserIdId()) &&
        		!AuthorizationChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1."+
                        "SPSignatureImage.getSignatureAnnotImageDetails", requestContext, con))
        	throw new RestException("User '" + AuthorizationChecker.getUserName()
								+ "' is not allowed to delete signature image.", 403);

        return toMap(image);
    }

    /**
     * List signature images of a given SecSign ID
     * 
     * @param secSignID secSignID
     * @param imgType if null all images of all types are returned otherwise the type must match.
     * @param requestContext request context
     * @param con database connection
     * @return a map of image details by image ID
     */
    private final Map<String, Object> listSigImagesBySecSignId(String secSignID, Integer imgType, RequestContext requestContext, Connection con) throws ServiceException, SQLException, RestException
    {
    	// Load SecSignId to have the userId
    	SecSignID userid = getSecSignId(secSignID, requestContext, con);
        // The SecSign ID is resolved to its user ID, so access rules are those of
        // listSigImagesByUser.
        return listSigImagesByUser(userid.getUserIdId(), imgType, requestContext, con);
    }
    
    /**
     * List signature images of a given user
     * 
     * @param userId user ID
     * @param imgType if null all images of all types are returned otherwise the type must match.
     * @param requestContext request context
     * @param con database connection
     * @return a map of image details by image ID
     */
    private final Map<String, Object> listSigImagesByUser(Long userId, Integer imgType, RequestContext requestContext, Connection con) throws ServiceException, SQLException, RestException
    {
        // Check access to images
        if (!AuthorizationChecker.canAccessUser(userId) &&
        		!AuthorizationChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1."+
                        "SPSignatureImage.getUserSignatureAnnotImageList", requestContext, con))
        	throw new RestException("User '" + AuthorizationChecker.getUserName()
								+ "' is not allowed to get signature image list.", 403);

        // Access is checked before any image is loaded. A user with no images gets an empty map,
        // not 404.
        SignatureImageService service = new SignatureImageService(requestContext, getDaoSettings());

		List<SigImg> images;
        if (imgType != null)
            images = service.getUserSignatureImages(userId, imgType, con);
        else
            images = service.getUserSignatureImages(userId, con);
        
        Map<String, Object> imglst = new HashMap<String, Object>();
        for(SigImg img : images)
        {
        	Map<String, Object> i = toMap(img);
        	// Keys are the image IDs as strings, so image 42 is returned under "42". HashMap order
        	// is not preserved.
        	imglst.put(String.valueOf(img.getId()), i);
        }
        return imglst;
    }
 
    /**
     * Add a signature image based on SecSign ID
     * 
     * @param secSignID secSignID
     * @param requestContext request context
     * @param con database connection
     * @return a map containing image details
     */    
    private final Map<String, Object> putSigImageBySecSignId(String secSignID, RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
    {
    	SecSignID userid = getSecSignId(secSignID, requestContext, con);
    	return addSigImage(userid, requestContext, con);
    }    

    /**
     * Add a signature image based on user ID
     * 
     * @param userId user ID
     * @param requestContext request context
     * @param con database connection
     * @return a map containing image details
     */
    private final Map<String, Object> putSigImageByUser(Long userId, RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
    {
    	SecSignID userid = getSecSignIdByUserIdId(userId, requestContext, con);
    	return addSigImage(userid, requestContext, con);
    }    

    /**
     * Add a signature image based on secSignID
     * 
     * @param secSignID secSignID
     * @param requestContext request context
     * @param con database connection
     * @return a map containing image details
     */
    private final Map<String, Object> addSigImage(SecSignID secSignID, RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
    {
        // Check access to images
        if(hasParameter("fixed"))
        {
            // Whenever "fixed" is present, whatever its value, only this permission counts. Being
            // the target user is not enough.
            if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1."+
                            "SPSignatureImage.updateFixedUserSignatureAnnotImage", requestContext, con))
            	throw new RestException("User '" + AuthorizationChecker.getUserName()
							+ "' is not allowed to update a fixed signature image.", 403);
        }
        else
        {
            if (!AuthorizationChecker.canAccessUser(secSignID.getUserIdId()) &&
            		!AuthorizationChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1."+
                            "SPSignatureImage.updateUserSignatureAnnotImage", requestContext, con))
            	throw new RestException("User '" + AuthorizationChecker.getUserName()
									+ "' is not allowed to update signature image.", 403);        	
        }
        
        // Logs the SecSignID object itself, not the numeric user ID.
        Log.info("Add signature image for user with ID '" + secSignID + "'.");

        byte[] data = null;
        // A Base64 image in the request wins over an uploaded file. If both are sent, sig_file is
        // not read or stored.
        if (hasParameter("signatureimg"))
        {
            // Get Base64 encoded image
            data = Base64Codec.decode(getParameter("signatureimg"));
        }
        else
        {
            // Otherwise take the uploaded file
            HttpResponse file = getRequestParams().getFile("sig_file");
            if (file != null)
            {
                // The upload is stored before its bytes are read, and this happens before the
                // validations below. A request rejected later has still stored the file.
                scanUploadsForViruses(Collections.singletonList(file), requestContext, con);      
                data = file.getBytes();
            }
        }
        
        String sigtxt = getParameter("sigtext");

        // Text and image are mutually exclusive. Supplying both is a 400, not a choice between
        // them.
        if (StringUtils.isNotEmpty(sigtxt) && 
            data != null)
        	throw new RestException("Cannot set both, signature image and signature annotation signature text.", 400);
        
        
        if (!hasParameter("sigimgtypeid"))
        	throw new RestException("Cannot add signature image or signature annotation signature text. "
									+ "The signature image type is not given.", 400);

        // A non-numeric type is rejected with 400.
        int imgTypeId;
        try
        {
            imgTypeId = Integer.parseInt(getParameter("sigimgtypeid"));
        }
        catch(NumberFormatException e)
        {
        	throw new RestException("Cannot add signature image or signature annotation signature text. "
									+ "The signature image type is not a number.", 400);
        }
        
        // The type decides which input is mandatory. If neither type check matches, neither text
        // nor image is required by these checks.
        if(SignatureImageTypeService.isTextType(imgTypeId) && StringUtils.isEmpty(sigtxt))
        	throw new RestException("Cannot add signature text. "
									+ "The signature text is null or empty but the signature image type is set to '"
									+ imgTypeId + "'.", 400);

        // Only null is rejected, so a decoded but empty image passes this check.
        if(SignatureImageTypeService.isImageType(imgTypeId) && data == null)
        	throw new RestException("Cannot add signature image. "
        							+ "The signature image is null but the signature image type is set to '"
        							+ imgTypeId + "'.", 400);
        
        // The acting session user is recorded as creator, not the user who receives the image.
        Long userId = getLoggedInUserIdId();
        // parseBoolean gives false for a missing parameter and true only for "true", ignoring
        // case.
        boolean fixed = Boolean.parseBoolean(getParameter("fixed"));
        boolean deleteExisting = Boolean.parseBoolean(getParameter("deleteexisting"));
        
        SignatureImageService service = new SignatureImageService(requestContext, getDaoSettings());
        SigImgHistory hist = new SigImgHistory(requestContext, getDaoSettings());
        
        if (deleteExisting)
        {
            // Removes all of the user's images of every type, not just the given type. This
            // happens before the add, so the new image is never removed.
            service.deleteUserSignatureImages(secSignID.getUserIdId(), con);
            // create history entry
            hist.addEntry(secSignID.getUserIdId(), Long.valueOf(3L), null, null, userId, null, con);
        
        }

        // add signature image
        SigImg sigImg = service.addSignatureImage(secSignID.getUserIdId(), data, sigtxt, imgTypeId, fixed, userId, con);
        
        // create history entry
        hist.addEntry(secSignID.getUserIdId(), Long.valueOf(2L), null, null, userId, null, con);
        
        // The history entry written just before with code 2 is keyed by the target user, not the
        // new image.
        return toMap(sigImg);
    }
    
    /**
     * Delete a sigImg identified by ID
     * 
     * @param userId ID of sigImg
     * @param requestContext request context
     * @param con database connection
     */
    private final void deleteSigImage(Long userId, RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
    {
		SignatureImageService service = new SignatureImageService(requestContext, getDaoSettings());
		SigImg image = getSigImage(userId, service, requestContext, con);
		
		// Fixed images require a dedicated permission. Owning the image does not allow deleting
		// it.
		if(BooleanUtils.isTrue(image.isFixed()))
		{
            if (!AuthorizationChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1."+
                            "SPSignatureImage.deleteFixedUserSignatureAnnotImage", requestContext, con))
            	throw new RestException("User '" + AuthorizationChecker.getUserName()
							+ "' is not allowed to delete a fixed signature image.", 403);
		}
		else
		{
	        if (!AuthorizationChecker.canAccessUser(image.getUserIdId()) &&
	        		!AuthorizationChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1."+
	                        "SPSignatureImage.deleteUserSignatureAnnotImage", requestContext, con))
	        	throw new RestException("User '" + AuthorizationChecker.getUserName()
									+ "' is not allowed to delete signature image.", 403);		
		}

		// The parameter holds the image ID.
		Log.info("Delete signature image with ID '" + userId + "'.");
		service.deleteSignatureImage(userId, con);
		
        // create history entry
		SigImgHistory hist = new SigImgHistory(requestContext, getDaoSettings());
		// The image was loaded before deletion so its owner is still known for the history entry.
		hist.addEntry(image.getUserIdId(), Long.valueOf(3L), null, null, getLoggedInUserIdId(), null, con);
    }

    /**
     * Delete a sigImg identified by a given SecSignID
     * 
     * @param secsigId SecSign ID whose images are deleted
     * @param sigImgType sigImg type (optional)
     * @param requestContext request context
     * @param con database connection
     */
    private final void deleteSigImages(SecSignID secsigId, Integer sigImgType, RequestContext requestContext, Connection con) throws RestException, ServiceException, SQLException
    {
        // Check access to signature images
        boolean ok = false;
        // Access is granted when the SecSign ID's user name is the current user, otherwise only
        // through the delete permission.
        if(AuthorizationChecker.isCurrentUser(secsigId.getUserName()))
        	ok = true;
        else
        {
            if (AuthorizationChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1."+
                    "SPSignatureImage.deleteUserSignatureAnnotImage", requestContext, con))
            	ok = true;    		
        }
        
        if(!ok)
        	throw new RestException("User '" + AuthorizationChecker.getUserName()
						+ "' is not allowed to delete signature image.", 403);
        
		Log.info("Delete signature images of SecSignID '" + secsigId + "'");
		SignatureImageService service = new SignatureImageService(requestContext, getDaoSettings());

		// Fixed images among those to be removed require the dedicated permission.
		List<SigImg> images = (sigImgType == null)
				? service.getUserSignatureImages(secsigId.getUserIdId(), con)
				: service.getUserSignatureImages(secsigId.getUserIdId(), sigImgType, con);
		for(SigImg img : images)
		{
			if(BooleanUtils.isTrue(img.isFixed()) &&
					!AuthorizationChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1."+
							"SPSignatureImage.deleteFixedUserSignatureAnnotImage", requestContext, con))
				throw new RestException("User '" + AuthorizationChecker.getUserName()
							+ "' is not allowed to delete a fixed signature image.", 403);
		}

		// Without a type every image of the user is removed.
		if (sigImgType == null)
			service.deleteUserSignatureImages(secsigId.getUserIdId(), con);
		else
			service.deleteUserSignatureImagesOfType(secsigId.getUserIdId(), sigImgType, con);
		
        // create history entry
		SigImgHistory hist = new SigImgHistory(requestContext, getDaoSettings());
		// One history entry is written for the whole batch, even when nothing matched.
		hist.addEntry(secsigId.getUserIdId(), Long.valueOf(3L), null, null, getLoggedInUserIdId(), null, con);
    }

}
