package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflDocument;

public class SealSignHandler extends WorkflowSessionHandler {

    @Override
    protected Set<Integer> getAllowedIds() {
        return sealSignIds;
    }

    @Override
    protected void doGet(RequestContext aReq, Connection aConn) throws RestException
    {
        throw createMethodNotSupportedException();
    }  

    @Override
    protected void doPost(RequestContext aReq, Connection aConn) throws RestException 
    {
        // First, determine the API version
        int version = getApiVersion();

        if( version != 1 )
        {
            throw createUnsupportedVersionException();
        }

        if( !hasPath(new String[]{"Seal"}) && !hasPath(new String[]{"Sign"}))
        {
            throw createInvalidPathException();
        }

        List<HttpResponse> vReqList = getRequestBody().getFiles();

        SignatureConfig aSignConfig = null;

        if( hasPath(new String[]{"Seal"}) )
        {
            if( hasParameter( "sealconfigid" ) )
            {
                Long aSealConfigId = getLongParameter(new String[]{"sealconfigid"});

                Log.trace( "Request to seal a single document with sealconfigid " + aSealConfigId );

                aSignConfig = findSealConfigById(aSealConfigId, aReq, aConn);
            }
            else if( hasParameter("sealconfigname") )
            {
                String aSealConfigName = getStringParameter(new String[]{"sealconfigname"});

                Log.trace( "Request to seal a single document with sealconfig name " + aSealConfigName );

                aSignConfig = findSealConfigByName(aSealConfigName, aReq, aConn);
            }
            else
            {
                throw new RestException("Mandatory parameter sealconfigid is missing", 400 );
            }
        }

        if( hasPath(new String[]{"Sign"}) )
        {
            if( hasParameter("signconfigid") )
            {
                Long aSignConfigId = getLongParameter(new String[]{"signconfigid"});

                Log.trace( "Request to seal a single document with signconfigid " + aSignConfigId );

                aSignConfig = findSignConfigById(aSignConfigId, aReq, aConn);
            }
            else if( hasParameter( "signconfigname") )
            {
                String aSignConfigName = getStringParameter(new String[]{"signconfigname"});

                Log.trace( "Request to seal a single document with signconfig name " + aSignConfigName );

                aSignConfig = findSignConfigByName(aSignConfigName, aReq, aConn);
            }
            else
            {
                throw new RestException("Mandatory parameter signconfigid is missing", 400 );
            }

        }

        if( aSignConfig == null)
        {
            throw new RestException("No seal or sign config was found. Cannot create signature.", 404);
        }

        // response format, either 'singlepdf' or 'zip', defaults to 'zip'
        String aResponseType = "zip";
        if( hasParameter( "responsetype" ) )
        {
            aResponseType = getStringParameter( new String[]{"responsetype"} );
        }

        // replaces the unsafe file name characters in the filenames of the
        // signed documents if true, defaults to true
        boolean aReplaceUnsafeFileNameChars = true;
        if( hasParameter( "replaceunsafefilenamechars" ) )
        {
            aReplaceUnsafeFileNameChars = Boolean.parseBoolean(getStringParameter(new String[]{"replaceunsafefilenamechars"}));
        }

        // adds a visible company stamp if true, defaults to false
        boolean aCompanyStampVisible = false;
        if( hasParameter( "companystampvisible" ) )
        {
            aCompanyStampVisible = Boolean.parseBoolean(getStringParameter(new String[]{"companystampvisible"}));
        }

        List<Map<String, Object>> aSigPositions = MapUtils.getMapList(getBodyParameters(), "sigpos");

        if (aCompanyStampVisible && hasPath(new String[]{"Sign"})) {
            throw new RestException( "visible company stamps are currently not supported for the Sign operation, please get in contact with Example Corp. support to request this feature", 400 );
        }

        if( aCompanyStampVisible && aSigPositions == null)
        {
            throw new RestException( "sigpos parameter is mandatory when companystampvisible is true, " +
                    "received sigpos: " + getStringParameter(new String[]{"sigpos"}), 400 );
        }

        // optional company stamp text
        String aCompanyStampText = null;
        if( hasParameter( "companystamptext" ) )
        {
            aCompanyStampText = getStringParameter(new String[]{"companystamptext"});
        }

        if (vReqList.isEmpty()) {
            String errMsg = "Error while sealing pdf documents. Reason: No document was given";

            throw new RestException(errMsg, 400);
        }

        SealedDocuments vSealedDocuments;
        boolean isSeal = hasPath(new String[]{"Seal"});

        if (aResponseType.equals("singlepdf")) {
            if (vReqList.size() > 1) {
                String errMsg = "Error while signing a single pdf document. " +
                        "Reason: More than one document was given with responseType 'singlepdf'";
                throw new RestException(errMsg, 400);
            }

            vSealedDocuments = signSingleDocument(vReqList, aCompanyStampVisible, aCompanyStampText, aSigPositions,
                    aSignConfig.getRemoteSigProvId(), aSignConfig.getSigCertUserIdId(), isSeal,aReq, aConn);

            publishSealedDocument(vSealedDocuments);
        }
        else if (aResponseType.equals("zip")) {
            vSealedDocuments = signMultipleDocuments(vReqList, aCompanyStampVisible, aCompanyStampText, aSigPositions,
                    aSignConfig.getRemoteSigProvId(), aSignConfig.getSigCertUserIdId(), isSeal,aReq, aConn);

            publishDownload(vSealedDocuments, aReplaceUnsafeFileNameChars);
        }
        else {
            String errMsg = "responsetype must be either 'singlepdf' or 'zip', but was: " + aResponseType;

            throw new RestException(errMsg, 400);
        }

    }

    private SignatureConfig findSealConfigById(Long aSealConfigId, RequestContext aReq, Connection aConn) throws RestException {
        try {
            SignatureConfig aSignConfig = new SealConfigDao(aReq, getDaoConfig()).findById(aSealConfigId, getOrgId(), aConn);

            if(aSignConfig == null)
            {
                throw new RestException( "The seal config with ID '" + aSealConfigId + "' could " +
                        "not be found in org with ID '" + getOrgId() + "'", 404 );
            }

            return aSignConfig;
        }
        catch( ServiceException | SQLException aEx )
        {
            throw new RestException( "The seal config with ID '" + aSealConfigId + "' could " +
                    "not be found in org with ID '" + getOrgId() + "'", 404, aEx );
        }
    }

    private SignatureConfig findSealConfigByName(String aSealConfigName, RequestContext aReq, Connection aConn) throws RestException {
        try {
            SignatureConfig aSignConfig = new SealConfigDao(aReq, getDaoConfig()).findByName(aSealConfigName, getOrgId(), aConn);

            if(aSignConfig == null)
            {
                throw new RestException( "The seal config with name '" + aSealConfigName + "' could " +
                        "not be found in org with ID '" + getOrgId() + "'", 404 );
            }

            return aSignConfig;
        }
        catch( ServiceException | SQLException aEx )
        {
        throw new RestException( "The seal config with name '" + aSealConfigName + "' could " +
                "not be found in org with ID '" + getOrgId() + "'", 404, aEx );
        }
    }

    private SignatureConfig findSignConfigById(Long aSignConfigId, RequestContext aReq, Connection aConn) throws RestException {
        try {
            SignatureConfig aSignConfig = new SignConfigDao( aReq, getDaoConfig() ).findById(aSignConfigId, getOrgId(), aConn);

            if(aSignConfig == null)
            {
                throw new RestException( "The sign config with ID '" + aSignConfigId + "' could " +
                        "not be found in org with ID '" + getOrgId() + "'", 404 );
            }

            return aSignConfig;

        }
        catch( ServiceException | SQLException aEx )
        {
            throw new RestException( "The sign config with ID '" + aSignConfigId + "' could " +
                    "not be found in org with ID '" + getOrgId() + "'", 404, aEx );
        }
    }

    private SignatureConfig findSignConfigByName(String aSignConfigName, RequestContext aReq, Connection aConn) throws RestException {
        try {
            SignatureConfig aSignConfig = new SignConfigDao(aReq, getDaoConfig()).findByName(aSignConfigName, getOrgId(), aConn);

            if(aSignConfig == null)
            {
                throw new RestException( "The sign config with name '" + aSignConfigName + "' could " +
                        "not be found in org with ID '" + getOrgId() + "'", 404 );
            }

            return aSignConfig;
        }
        catch( ServiceException | SQLException aEx )
        {
            throw new RestException( "The sign config with name '" + aSignConfigName + "' could " +
                    "not be found in org with ID '" + getOrgId() + "'", 404, aEx );
        }
    }

  private SealedDocuments signSingleDocument( List<HttpResponse> aHttpResList, boolean aCompanyStampVisible, String aCompanyStampText,
                                            List<Map<String, Object>> aSignaturePositions, Long aRemoteSignatureProviderId, Long aCertificateUserId,
                                            boolean isSeal, RequestContext aReq, Connection aConn ) throws RestException
  {
      Log.info("Sign single PDF document with given remote signature provider with ID '"
              + aRemoteSignatureProviderId + "' or certificate user ID '" + aCertificateUserId + "'.");

      if (CollectionHelpers.isNotEmpty(aHttpResList))
      {
        for(HttpResponse aHttpResponse : aHttpResList)
        {
            Log.debug( "Given document: " + aHttpResponse.getFileName() );
        }
      }

      try
      {
        return createSignatureRequests(aHttpResList, aCompanyStampVisible, aCompanyStampText,
                aSignaturePositions, aRemoteSignatureProviderId, aCertificateUserId, isSeal,aReq, aConn);
      }
      catch( ServiceException | SQLException aEx )
      {
          Log.error( aEx );

          throw new RestException( "Error while sealing single document " +
                  aHttpResList + " Reason: " + aEx.getLocalizedMessage(), 500, aEx );
      }
  }

  private SealedDocuments signMultipleDocuments(List<HttpResponse> aPdfList, boolean aCompanyStampVisible, String aCompanyStampText,
                                              List<Map<String, Object>> aSignaturePositions, Long aRemoteSignatureProviderId, Long aCertificateUserId,
                                              boolean isSeal, RequestContext aReq, Connection aConn  ) throws RestException
  {
      Log.info("Sign multiple PDF docments with given remote signature provider with ID '"
              + aRemoteSignatureProviderId + "' or certificate user ID '" + aCertificateUserId + "'.");

      if (CollectionHelpers.isNotEmpty(aPdfList))
      {
          for(HttpResponse aHttpResponse : aPdfList)
          {
              Log.debug( "Given document: " + aHttpResponse.getFileName() );
          }
      }

      try
      {
          return createSignatureRequests(aPdfList, aCompanyStampVisible, aCompanyStampText,
                  aSignaturePositions, aRemoteSignatureProviderId, aCertificateUserId, isSeal, aReq, aConn);
      }
      catch( ServiceException | SQLException aEx )
      {
          Log.error( aEx );

          throw new RestException( "Error while sealing multiple documents " +
                  aPdfList + " Reason: " + aEx.getLocalizedMessage(), 500, aEx );
      }
  }

  private void publishSealedDocument(SealedDocuments aSealedDocuments)
    {
        Log.debug( "Sealing a single document finished" );

        PdfDocument aSealedDocument = (PdfDocument) aSealedDocuments.getDocuments().get( 0 );

        Log.debug( "Returning sealed document as " + aSealedDocument.getFileName() );

        responseData.put("download", new HttpResponse(aSealedDocument.getContent(),
            aSealedDocument.getFileName()));
    }

    private void publishDownload(SealedDocuments aSealedDocuments, boolean aReplaceUnsafeFileNameChars) throws RestException
    {
        HttpResponse vZipDownload = PortfolioExporter.createSealedDocumentsZip(aSealedDocuments, aReplaceUnsafeFileNameChars);

        responseData.put("download", vZipDownload);
    }

  private SealedDocuments createSignatureRequests(List<HttpResponse> aHttpResList, boolean aCompanyStampVisible,
                                                  String aCompanyStampText, List<Map<String, Object>> aSignaturePositions,
                                                  Long aRemoteSignatureProviderId, Long aCertificateUserId,
                                                  boolean isSeal, RequestContext aReq, Connection aConn ) throws ServiceException, SQLException, RestException {
      List<WorkflDocument> aDocuments = new ArrayList<>();
      List<List> aAnnotationBeanListList = new ArrayList<>();

      SigAnnotation aSigAnnotation = loadSigAnnotation(4, aReq, aConn);
      SigAnnotation aSignatureLabelAnnotation = loadSigAnnotation(6, aReq, aConn);

      for (HttpResponse aHttpRes : aHttpResList)
      {
          WorkflDocument aDocument = new WorkflDocument();
          aDocument.setContent(aHttpRes.getContent());
          aDocument.setFileName(aHttpRes.getFileName());
          aDocuments.add(aDocument);
          aAnnotationBeanListList.add(createSignatureAnnotations(aDocument, aSignaturePositions,
                  aCompanyStampVisible, aCompanyStampText, isSeal, aSigAnnotation, aSignatureLabelAnnotation,aReq, aConn));
      }

      List<DocumentSignRequest> aDocSignReqList = new ArrayList<DocumentSignRequest>();

      for(int i = 0; i < aDocuments.size(); i++)
      {
          aDocSignReqList.add(new DocumentSignRequest(null, null, aDocuments.get(i)));
          aDocSignReqList.get(i).setAnnotations(aAnnotationBeanListList.get(i));
      }

      return signDocuments(aDocSignReqList, aRemoteSignatureProviderId, aCertificateUserId, isSeal, aReq, aConn);
  }

    @Override
    protected void doDelete(RequestContext aReq, Connection aConn)
        throws RestException
    {
        throw createMethodNotSupportedException();
    }

    @Override
    public StringBuilder getDebugInfo()
    {
        return null;
    }

}
