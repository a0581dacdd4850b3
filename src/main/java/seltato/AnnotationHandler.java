package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowContext;

public class AnnotationHandler extends WorkflowSessionHandler {

  @Override
  protected Set<Integer> getAllowedIds() {
      return annotationIds;
  }

  @Override
  protected void doGet( RequestContext info, Connection aConn)
      throws SQLException, ServiceException, RestException
  {
      WorkflowContext vContext = null;
      String vContextId = getPathValue( "Context" );

      if( vContextId != null )
      {
          vContext = loadWorkflowContext(vContextId, info, aConn);
      }

      if( (getApiVersion() == 1 && hasPath(new String[]{"WorkflowAction"})) ||
              (getApiVersion() == 2 && hasPath(new String[]{"WorkflowAction"}) && hasPath(new String[]{"Initials"})) ||
              (hasPath(new String[]{"WorkflowAction"}) && !hasPath(new String[]{"Portfolio"}) && !hasPath(new String[]{"WorkflowStep"})
                      && !hasPath(new String[]{"User"}) && !hasPath(new String[]{"SigAnnot"}) ) )
      {
          responseData = getAnnotationsForContext(vContext, info, aConn);
      }
      else if( hasPath(new String[]{"SigAnnot"}) )
      {
          responseData = getAnnotationsForSigAnnot(Long.valueOf(getPathValue("SigAnnot")), vContext, info, aConn);
      }
      else
      {
          Long portfolioid = null;
          Long stepID      = getPathLong( "WorkflowStep" );
          portfolioid      = getPathLong( "Portfolio" );
          String astep     = getPathValue( "WorkflowAction" );
          String auser     = getPathValue( "User" );

          if (auser != null && astep != null) {
              int vAction = Integer.parseInt(astep);
              responseData = getAnnotationDetails(portfolioid, stepID, Long.valueOf(auser), vAction, info, aConn);
          } else {
              if (portfolioid != null) {
                  if (auser != null && astep != null) {
                      // get annotation details for the given user and action
                      int vAction = Integer.parseInt(astep);
                      responseData = getAnnotationDetails(portfolioid, stepID, Long.valueOf(auser), vAction, info, aConn);
                  } else {
                      // get all Annotations for the workflow step
                      responseData = getAnnotationsForStep(portfolioid, stepID, info, aConn);
                  }
              } else {
                  throw createInvalidPathException();
              }
          }

      }
  }

  @Override
  protected void doPost(RequestContext aReq, Connection aConn )
      throws RestException
  {
      handleAnnotationUpdate("welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation", aReq, aConn);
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

    private final Map<String, Object> getAnnotationsForStep( Long aPfId, Long aStepId, RequestContext aReq, Connection aConn )
            throws SQLException, RestException, ServiceException {
        if (aStepId == null) {
            return getAnnotationsForPortfolio(aPfId, aReq, aConn);
        } else {
            // we are given a portfolio id and a step id
            boolean aCheckStatus = true;
            boolean aCheckUser = true;

            WorkflPortfolio aPortfolio = loadPortfolio(aPfId, aReq, aConn);

            checkPortfolioAccess(aPortfolio,
                    aStepId, "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
                    aCheckStatus, aCheckUser, aReq, aConn);

            WorkflPfStep aStep = loadStep(aStepId, aReq, aConn);

            Map<String, Object> aSigAnnotMap = new LinkedHashMap<String, Object>();

            Map<Integer, List<WflPfDocSigAnnot>> aAnnotationMap = getDocumentAnnotations(aPortfolio, aStep, aReq, aConn);

            if (aAnnotationMap != null) {
                for (Map.Entry<Integer, List<WflPfDocSigAnnot>> aAnnotEntry : aAnnotationMap.entrySet()) {
                    List<Map<String, Object>> aSigAnnotMapList = new ArrayList<Map<String, Object>>();
                    List<WflPfDocSigAnnot> aAnnotationList = aAnnotEntry.getValue();

                    for (WflPfDocSigAnnot aSigAnnot : aAnnotationList) {
                        aSigAnnotMapList.add(docSigAnnotToMap(aSigAnnot));
                    }

                    aSigAnnotMap.put("" + aAnnotEntry.getKey(), aSigAnnotMapList);
                }
            }

            return aSigAnnotMap;
        }
    }

    private final Map<String, Object> getAnnotationsForPortfolio( Long aPfId, RequestContext aReq, Connection aConn )
            throws SQLException, RestException, ServiceException {

        boolean aCheckStatus = false;
        boolean aCheckUser = true;

        WorkflPortfolio aPortfolio = loadPortfolio(aPfId, aReq, aConn);

        checkPortfolioAccess(aPortfolio,
                null, "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
                aCheckStatus, aCheckUser, aReq, aConn);

        WflPfStepDao aStepDao = new WflPfStepDao(aReq, getDaoConfig());
        List<WorkflPfStep> aStepList = aStepDao.findByPortfolioId(aPortfolio.getId(), aConn);

        if (aStepList.isEmpty()) {
            return Collections.emptyMap();
        }

        List<Map<Integer, List<WflPfDocSigAnnot>>> aAnnotationMapList = new ArrayList<Map<Integer, List<WflPfDocSigAnnot>>>();

        for (WorkflPfStep aStep : aStepList) {
            aAnnotationMapList.add(getDocumentAnnotations(aPortfolio, aStep, aReq, aConn));
        }

        Map<String, Object> aSigAnnotMap = new LinkedHashMap<String, Object>();

        // merge the annotations of all steps
        Map<Integer, List<WflPfDocSigAnnot>> aMergedAnnotationMap = aAnnotationMapList.stream()
                .flatMap(map -> map.values().stream().flatMap(Collection::stream))
                .collect(Collectors.groupingBy(WflPfDocSigAnnot::getDocumentId));

        if (aMergedAnnotationMap != null) {
            for (Map.Entry<Integer, List<WflPfDocSigAnnot>> aAnnotEntry : aMergedAnnotationMap.entrySet()) {
                List<Map<String, Object>> aSigAnnotMapList = new ArrayList<Map<String, Object>>();
                List<WflPfDocSigAnnot> aAnnotationList = aAnnotEntry.getValue();

                for (WflPfDocSigAnnot aSigAnnot : aAnnotationList) {
                    aSigAnnotMapList.add(docSigAnnotToMap(aSigAnnot));
                }

                aSigAnnotMap.put("" + aAnnotEntry.getKey(), aSigAnnotMapList);
            }
        }

        return aSigAnnotMap;

    }

    private final Map<String, Object> getAnnotationDetails( Long aPfId,
                                                            Long aStepId, Long aUserId,
                                                            int aAction,
                                                            RequestContext aReq,
                                                            Connection aConn)
            throws ServiceException, SQLException, RestException {

        WorkflPortfolio aPortfolio = loadPortfolio(aPfId, aReq, aConn);

        // check if aUserId is current user:
        if ( !(aUserId != null && aUserId.equals(getCurrentUserId())) ) {
            checkPortfolioAccess(aPortfolio,
                    aStepId, "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails",
                    true, true, aReq, aConn);

        }

        Map<String, Object> aSigAnnotMap =  getAnnotationSettings(aAction, aReq, aConn);

        if (hasPath(new String[]{"Initials"})) {
            Map<String, Object> aInitialsSigAnnotMap = sigAnnotationToMap(
                    loadSigAnnotation(6, aReq, aConn)
                    , false);
            Map<String, Object> sigMap = new HashMap<String, Object>();
            sigMap.put(String.valueOf(aAction), aSigAnnotMap);
            sigMap.put(String.valueOf(24), aInitialsSigAnnotMap);
            return sigMap;
        } else {
            return aSigAnnotMap;
        }

    }

    private final Map<String, Object> getAnnotationSettings( int aAction,
                                            RequestContext aReq,
                                            Connection aConn ) throws ServiceException, SQLException, RestException {
        // Signature annotation:
        int aAnnotationType = ActionTypeRules.getAnnotationType(aAction);
        Map<String, Object> aSigAnnotMap = sigAnnotationToMap(
                loadSigAnnotation(aAnnotationType, aReq, aConn)
                , false);

        // external annotation:
        Map<String, Object> aExternalSigAnnotMap = sigAnnotationToMap(
                loadSigAnnotation(1000 + aAnnotationType, aReq, aConn)
                , false);
        aSigAnnotMap.put("externalannotsettings", aExternalSigAnnotMap);

        return aSigAnnotMap;
    }


    private final Map<String, Object> getAnnotationsForContext( WorkflowContext aContext,
                                               RequestContext aReq,
                                               Connection aConn )
            throws ServiceException, SQLException, RestException {
        // the default parameters handling
        boolean aExcludeIcons = !Boolean.parseBoolean(getStringParameter(new String[]{"includeicons"}));

        SigAnnotation aSigAnnot;
        int aAnnotationType;
        Map<String, Object> aSigAnnotMap;
        Map<String, Object> aExternalSigAnnotMap;

        Map<String, Object> aSigAnnots = new HashMap<String, Object>();
        Map<Integer, SigAnnotation> aSigAnnotMapForAnnotType = new HashMap<Integer, SigAnnotation>();

        for( int aAction : ActionTypeRules.ACTION_TYPES )
        {
            // Signature annotation:
            aAnnotationType = ActionTypeRules.getAnnotationType(aAction);
            aSigAnnot = aSigAnnotMapForAnnotType.get( aAnnotationType );
            if( aSigAnnot == null )
            {
                aSigAnnot = SignatureAnnotationService.getSignatureAnnotation(aAnnotationType, aContext, getOrgId(), aReq, aConn);
                aSigAnnotMapForAnnotType.put(aAnnotationType, aSigAnnot);
            }

            aSigAnnotMap = sigAnnotationToMap(
                    aSigAnnot,
                    aExcludeIcons);

            // external annotation:
            aExternalSigAnnotMap = sigAnnotationToMap(
                    loadSigAnnotation(1000 + aAnnotationType, aReq, aConn)
                    , false);

            aSigAnnotMap.put("externalannotsettings", aExternalSigAnnotMap);

            aSigAnnots.put( "" + aAction, aSigAnnotMap );
        }

        String aAnnotationKey = String.valueOf(24);
        if( hasPath(new String[]{"Initials"}) &&
                !aSigAnnots.containsKey( aAnnotationKey ) )
        {
            aSigAnnotMap = sigAnnotationToMap( loadSigAnnotation( 6, aReq, aConn ), false );
            aSigAnnots.put( aAnnotationKey, aSigAnnotMap );
        }

        return aSigAnnots;
    }

    private final Map<String, Object> getAnnotationsForSigAnnot(Long aPfId,
                                               WorkflowContext aContext,
                                               RequestContext aReq,
                                               Connection aConn )
            throws ServiceException, SQLException, RestException {
        // the default parameters handling
        boolean aExcludeIcons = !Boolean.parseBoolean(getStringParameter(new String[]{"includeicons"}));
        Map<String, Object> aSigAnnotMap;
        Map<String, Object> aExternalSigAnnotMap;

        // Signature annotation:
        SigAnnotation aSigAnnot = SignatureAnnotationService.getSignatureAnnotation(aPfId.intValue() , aContext, getOrgId(), aReq, aConn);
        aSigAnnotMap = sigAnnotationToMap(aSigAnnot, aExcludeIcons);

        // external annotation:
        aExternalSigAnnotMap = sigAnnotationToMap(
                SignatureAnnotationService.getSignatureAnnotation(1000 + aPfId.intValue(), aContext, getOrgId(), aReq, aConn)
                , false);
        aSigAnnotMap.put("externalannotsettings", aExternalSigAnnotMap);

        return aSigAnnotMap;
    }

}
