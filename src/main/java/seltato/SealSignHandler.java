/*
 * Signs or seals uploaded PDF files through a remote signature provider and returns the result as
 * a download. handlePostOrPut validates the parameters, picks a seal or sign config by ID or name,
 * and chooses between a single-PDF answer and a ZIP answer. createSignatureRequests wraps each
 * upload in a sign request. signDocuments prepares an incremental signature in every PDF, has the
 * provider sign all SHA-256 hashes in one call and writes each signature back. The finished files
 * go into the inherited data map under "download"; only API version 1 is accepted, and GET and
 * DELETE are refused.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflDocument;

public class SealSignHandler extends WorkflowSessionHandler {

    @Override
    protected Set<Integer> getAllowedRequestTypes() {
        return allowedRequestTypes;
    }

    @Override
    protected void handleGet(RequestContext aReq, Connection aConn) throws RestException
    {
        // Nothing can be read from this endpoint; only POST and PUT do work.
        throw methodNotAllowedException();
    }  

    /**
     * Checks run in a fixed order, so the first failing one decides the error: API version,
     * presence of Seal or Sign, config lookup, stamp options, uploaded files and finally response
     * type. When both Seal and Sign are given, the sign config looked up second replaces the seal
     * config, while isSeal stays true because Seal is present. Example: Seal with sealconfigid=1
     * plus Sign with signconfigid=2 uses config 2 and passes isSeal as true.
     */
    @Override
    protected void handlePostOrPut(RequestContext aReq, Connection aConn) throws RestException 
    {
        // First, determine the API version
        int version = getApiVersion();

        if( version != 1 )
        {
            throw new RestException("API version " + version + " is not supported.", 400);
        }

        // A request must name at least one operation; with neither Seal nor Sign it is rejected as
        // an unknown parameter.
        if( !hasRequestParams(new String[]{"Seal"}) && !hasRequestParams(new String[]{"Sign"}))
        {
            throw unknownParameterException();
        }

        // These are the uploaded files in request order; their count is checked only later, after
        // all option checks.
        List<HttpResponse> vReqList = getRequestParams().getFiles();

        SignatureConfig aSignConfig = null;

        if( hasRequestParams(new String[]{"Seal"}) )
        {
            // The ID wins over the name when both are sent. With neither, the request fails with
            // 400, and the message names only the ID parameter.
            if( hasParameter( "sealconfigid" ) )
            {
                Long aSealConfigId = getLong(new String[]{"sealconfigid"});

                Log.trace( "Request to seal a single document with sealconfigid " + aSealConfigId );

                aSignConfig = findSealConfigById(aSealConfigId, aReq, aConn);
            }
            else if( hasParameter("sealconfigname") )
            {
                String aSealConfigName = getParameter(new String[]{"sealconfigname"});

                Log.trace( "Request to seal a single document with sealconfig name " + aSealConfigName );

                aSignConfig = findSealConfigByName(aSealConfigName, aReq, aConn);
            }
            else
            {
                throw new RestException("Mandatory parameter sealconfigid is missing", 400 );
            }
        }

        if( hasRequestParams(new String[]{"Sign"}) )
        {
            // The same choice holds for Sign: the ID comes before the name, and the request gets
            // 400 when both are missing.
            if( hasParameter("signconfigid") )
            {
                Long aSignConfigId = getLong(new String[]{"signconfigid"});

                Log.trace( "Request to seal a single document with signconfigid " + aSignConfigId );

                aSignConfig = findSignConfigById(aSignConfigId, aReq, aConn);
            }
            else if( hasParameter( "signconfigname") )
            {
                String aSignConfigName = getParameter(new String[]{"signconfigname"});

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
            // Any value is accepted here. It is compared case-sensitively with "singlepdf" and
            // "zip" when the documents are dispatched, and anything else fails there with 400.
            aResponseType = getParameter( new String[]{"responsetype"} );
        }

        // replaces the unsafe file name characters in the filenames of the
        // signed documents if true, defaults to true
        boolean aReplaceUnsafeFileNameChars = true;
        if( hasParameter( "replaceunsafefilenamechars" ) )
        {
            // parseBoolean treats anything other than "true" in any letter case as false, so an
            // unrecognised value turns the replacement off rather than keeping the default.
            aReplaceUnsafeFileNameChars = Boolean.parseBoolean(getParameter(new String[]{"replaceunsafefilenamechars"}));
        }

        // adds a visible company stamp if true, defaults to false
        boolean aCompanyStampVisible = false;
        if( hasParameter( "companystampvisible" ) )
        {
            // Only "true" switches the stamp on; a missing or other value leaves it off.
            aCompanyStampVisible = Boolean.parseBoolean(getParameter(new String[]{"companystampvisible"}));
        }

        // These are the signature positions; the check below treats null as not sent.
        List<Map<String, Object>> aSigPositions = MapUtils.getMapList(getRequestParamMap(), "sigpos");

        // A visible stamp is rejected whenever Sign is present, even if Seal is also given.
        if (aCompanyStampVisible && hasRequestParams(new String[]{"Sign"})) {
            throw new RestException( "visible company stamps are currently not supported for the Sign operation, please get in contact with Example Corp. support to request this feature", 400 );
        }

        // A visible stamp needs positions; the raw sigpos text is echoed in the error to show what
        // arrived.
        if( aCompanyStampVisible && aSigPositions == null)
        {
            throw new RestException( "sigpos parameter is mandatory when companystampvisible is true, " +
                    "received sigpos: " + getParameter(new String[]{"sigpos"}), 400 );
        }

        // optional company stamp text
        String aCompanyStampText = null;
        if( hasParameter( "companystamptext" ) )
        {
            aCompanyStampText = getParameter(new String[]{"companystamptext"});
        }

        // An empty upload list is refused only after every option has been checked.
        if (vReqList.isEmpty()) {
            String errMsg = "Error while sealing pdf documents. Reason: No document was given";

            throw new RestException(errMsg, 400);
        }

        SealedDocuments vSealedDocuments;
        boolean isSeal = hasRequestParams(new String[]{"Seal"});

        // singlepdf takes exactly one file; zip accepts any number. Example: two files with
        // responsetype=singlepdf fail with 400, while the same two with zip come back in one
        // archive.
        if (aResponseType.equals("singlepdf")) {
            if (vReqList.size() > 1) {
                String errMsg = "Error while signing a single pdf document. " +
                        "Reason: More than one document was given with responseType 'singlepdf'";
                throw new RestException(errMsg, 400);
            }

            // The config supplies both the remote provider ID and the certificate user ID;
            // signDocuments needs the provider ID and answers 501 when it is null.
            vSealedDocuments = signSingleDocument(vReqList, aCompanyStampVisible, aCompanyStampText, aSigPositions,
                    aSignConfig.getRemoteSigProvId(), aSignConfig.getSigCertUserIdId(), isSeal,aReq, aConn);

            // A single file is answered with the signed PDF bytes themselves, not wrapped in an
            // archive.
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

    /**
     * Looks up a seal config in the current org. A missing config and a lookup failure both end as
     * 404 with the same message, and the failure keeps its cause. The name lookup and the two sign
     * config lookups below follow the same pattern.
     */
    private SignatureConfig findSealConfigById(Long aSealConfigId, RequestContext aReq, Connection aConn) throws RestException {
        try {
            SignatureConfig aSignConfig = new SealConfigDao(aReq, getDaoSettings()).findById(aSealConfigId, getOrgId(), aConn);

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
            SignatureConfig aSignConfig = new SealConfigDao(aReq, getDaoSettings()).findByName(aSealConfigName, getOrgId(), aConn);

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
            SignatureConfig aSignConfig = new SignConfigDao( aReq, getDaoSettings() ).findById(aSignConfigId, getOrgId(), aConn);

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
            SignatureConfig aSignConfig = new SignConfigDao(aReq, getDaoSettings()).findByName(aSignConfigName, getOrgId(), aConn);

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

  /**
   * Logs the uploaded file names and hands over to createSignatureRequests. Service and database
   * errors become a 500 whose message includes the file list. It differs from
   * signMultipleDocuments only in its log and error text; the one-file limit is enforced by the
   * caller.
   */
  private SealedDocuments signSingleDocument( List<HttpResponse> aHttpResList, boolean aCompanyStampVisible, String aCompanyStampText,
                                            List<Map<String, Object>> aSignaturePositions, Long aRemoteSignatureProviderId, Long aCertificateUserId,
                                            boolean isSeal, RequestContext aReq, Connection aConn ) throws RestException
  {
      Log.info("Sign single PDF document with given remote signature provider with ID '"
              + aRemoteSignatureProviderId + "' or certificate user ID '" + aCertificateUserId + "'.");

      // The emptiness guard only concerns the debug logging; the caller has already refused an
      // empty list.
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

  /**
   * Follows the same path as signSingleDocument for any number of files; the ZIP is built
   * afterwards by publishDownload.
   */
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

  /**
   * Takes the first and only signed document, which signDocuments creates as a PdfDocument, and
   * returns its bytes under the uploaded file name.
   */
  private void publishSealedDocument(SealedDocuments aSealedDocuments)
    {
        Log.debug( "Sealing a single document finished" );

        PdfDocument aSealedDocument = (PdfDocument) aSealedDocuments.getDocuments().get( 0 );

        Log.debug( "Returning sealed document as " + aSealedDocument.getFileName() );

        data.put("download", new HttpResponse(aSealedDocument.getContent(),
            aSealedDocument.getFileName()));
    }

    /**
     * The replacement flag only matters for the ZIP answer; the single-PDF path keeps the file
     * name unchanged.
     */
    private void publishDownload(SealedDocuments aSealedDocuments, boolean aReplaceUnsafeFileNameChars) throws RestException
    {
        HttpResponse vZipDownload = PortfolioExporter.createSealedDocumentsZip(aSealedDocuments, aReplaceUnsafeFileNameChars);

        data.put("download", vZipDownload);
    }

  /**
   * Builds one DocumentSignRequest per upload and passes them all to signDocuments. Annotation
   * types 4 and 6 are loaded once, before the loop, and shared by all documents. The document and
   * annotation lists are filled in the same loop, so index i in both refers to the same upload,
   * and the second loop pairs them by position.
   */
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
          // The request is created with null for its first two arguments; only the document is
          // set.
          aDocSignReqList.add(new DocumentSignRequest(null, null, aDocuments.get(i)));
          aDocSignReqList.get(i).setAnnotations(aAnnotationBeanListList.get(i));
      }

      return signDocuments(aDocSignReqList, aRemoteSignatureProviderId, aCertificateUserId, isSeal, aReq, aConn);
  }

  /**
   * The visible signature positions of one document: the given positions when the company stamp
   * is visible, else none (an invisible signature).
   */
  private List<Map<String, Object>> createSignatureAnnotations(WorkflDocument aDocument, List<Map<String, Object>> aSignaturePositions,
                                                               boolean aCompanyStampVisible, String aCompanyStampText, boolean isSeal,
                                                               SigAnnotation aSigAnnotation, SigAnnotation aSignatureLabelAnnotation,
                                                               RequestContext aReq, Connection aConn)
  {
      // When returned, the same list instance is shared by every document; otherwise each call
      // makes a fresh empty list. Example: companystampvisible=true with two positions gives each
      // document those two; false gives each an empty list.
      return aCompanyStampVisible && aSignaturePositions != null ? aSignaturePositions : new ArrayList<Map<String, Object>>();
  }

  /**
   * Signs each PDF by an incremental update with a detached PKCS#7 signature, whose SHA-256 hashes
   * the remote signature provider signs in one request.
   */
  private SealedDocuments signDocuments(List<DocumentSignRequest> aDocSignReqList, Long aRemoteSignatureProviderId, Long aCertificateUserId,
                                        boolean isSeal, RequestContext aReq, Connection aConn) throws ServiceException, SQLException, RestException
  {
      // Only remote signing is available: without a provider ID the request fails with 501 before
      // any PDF is opened.
      if (aRemoteSignatureProviderId == null) {
          throw new RestException("Signing with the certificate of user ID '" + aCertificateUserId + "' is not available, only with a remote signature provider.", 501);
      }
      // These four lists run in parallel, one entry per document in request order. Index i in each
      // refers to the same file, which is how the signatures returned by the provider are matched
      // back.
      List<PDDocument> vPdfs = new ArrayList<>();
      List<ByteArrayOutputStream> vOutputs = new ArrayList<>();
      List<ExternalSigningSupport> vSignings = new ArrayList<>();
      List<Attachment> vHashes = new ArrayList<>();
      try {
          for (DocumentSignRequest aDocSignReq : aDocSignReqList) {
              // Each upload is parsed as a PDF; a file that is not a valid PDF raises IOException,
              // which ends the whole batch as a ServiceException.
              PDDocument aPdf = Loader.loadPDF(aDocSignReq.getDocument().getContent());
              vPdfs.add(aPdf);
              PDSignature aSignature = new PDSignature();
              // The filter and subfilter declare a detached PKCS#7 signature, a CMS structure over
              // the signed byte ranges; the sign date is the time of this request.
              aSignature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
              aSignature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
              aSignature.setSignDate(Calendar.getInstance());
              aPdf.addSignature(aSignature);
              ByteArrayOutputStream aOut = new ByteArrayOutputStream();
              vOutputs.add(aOut);
              // PDFBox writes the incremental update with an empty signature placeholder into aOut
              // and returns the bytes to be signed, i.e. everything except the placeholder. The
              // output stays incomplete until setSignature is called below.
              ExternalSigningSupport aSigning = aPdf.saveIncrementalForExternalSigning(aOut);
              vSignings.add(aSigning);
              // Each hash is a 32-byte SHA-256 digest of those byte ranges, so the provider
              // receives hashes rather than documents.
              vHashes.add(new Attachment(MessageDigest.getInstance("SHA-256").digest(aSigning.getContent().readAllBytes())));
          }
          // All hashes go to the provider in one call, so a failing call fails every document. The
          // returned list is used by position and must match the order of vHashes.
          List<byte[]> vSignatures = new RemoteSealService().sealHashes(vHashes, aRemoteSignatureProviderId, getOrgId(), Boolean.FALSE, aConn);
          List<SignedDocument> vSigned = new ArrayList<>();
          for (int i = 0; i < vSignings.size(); i++) {
              // setSignature fills the placeholder and completes the write to the matching output
              // stream, so the stream may be read only after this call; the signed file keeps the
              // uploaded file name.
              vSignings.get(i).setSignature(vSignatures.get(i));
              vSigned.add(new PdfDocument(aDocSignReqList.get(i).getDocument().getFileName(), vOutputs.get(i).toByteArray()));
          }
          return new SealedDocuments(vSigned);
      }
      catch (IOException | NoSuchAlgorithmException aEx) {
          // Parse and write errors and a missing SHA-256 implementation become a ServiceException,
          // which the callers turn into a 500.
          throw new ServiceException("Cannot sign the PDF documents: " + aEx.getMessage(), aEx);
      }
      finally {
          // Every loaded PDF is closed even when signing fails. A close error is only logged, so
          // it cannot replace the result or the original exception.
          for (PDDocument aPdf : vPdfs) {
              try { aPdf.close(); } catch (IOException aEx) { Log.error(aEx); }
          }
      }
  }

    @Override
    protected void handleDelete(RequestContext aReq, Connection aConn)
        throws RestException
    {
        // Signed documents cannot be deleted through this handler.
        throw methodNotAllowedException();
    }

    @Override
    public StringBuilder getIndexPage()
    {
        // This handler provides no index page.
        return null;
    }

}
