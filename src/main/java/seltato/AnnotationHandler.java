/*
 * Serves signature annotation settings over REST and stores changes to them. A GET is routed by
 * its request parameters: an optional Context is resolved first, then the handler returns one of
 * four things: the settings for every action type, the settings for one annotation type, the
 * annotations stored on the documents of a portfolio (for one step or merged over all steps), or
 * the settings for one user's action. The chosen map is placed in the inherited data field as the
 * response. POST and PUT update the width, height and enabled flag of one org annotation after a
 * permission check, and DELETE is refused. Annotations become response maps through
 * sigAnnotationToMap, which also decides whether the signer icon is sent.
 */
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
  protected Set<Integer> getAllowedRequestTypes() {
      return ROLES_134;
  }

  /**
   * Chooses the lookup from the parameters present, in this order: the per-action settings of
   * getAnnotationsForContext, then a single SigAnnot type, then the portfolio branch. The first
   * test wins over the others. On API version 1, any request with WorkflowAction lands there even
   * if Portfolio and User are also given. On version 2 it also needs Initials. On any version it
   * is taken when WorkflowAction comes without Portfolio, WorkflowStep, User and SigAnnot.
   * Example: version 2, WorkflowAction=3, Portfolio=5, User=7 and no Initials skips the first
   * branch and reaches getAnnotationDetails.
   */
  @Override
  protected void handleGet( RequestContext info, Connection aConn)
      throws SQLException, ServiceException, RestException
  {
      WorkflowContext vContext = null;
      // Context may be a numeric ID or a name. Resolving it before dispatch makes an unknown
      // context fail with 404 whichever branch follows, although only the context and SigAnnot
      // branches use it.
      String vContextId = getStringParam( "Context" );

      if( vContextId != null )
      {
          vContext = loadWorkflowContext(vContextId, info, aConn);
      }

      if( (getApiVersion() == 1 && hasRequestParams(new String[]{"WorkflowAction"})) ||
              (getApiVersion() == 2 && hasRequestParams(new String[]{"WorkflowAction"}) && hasRequestParams(new String[]{"Initials"})) ||
              (hasRequestParams(new String[]{"WorkflowAction"}) && !hasRequestParams(new String[]{"Portfolio"}) && !hasRequestParams(new String[]{"WorkflowStep"})
                      && !hasRequestParams(new String[]{"User"}) && !hasRequestParams(new String[]{"SigAnnot"}) ) )
      {
          data = getAnnotationsForContext(vContext, info, aConn);
      }
      else if( hasRequestParams(new String[]{"SigAnnot"}) )
      {
          // The SigAnnot value is parsed with Long.valueOf and passed on as the annotation type to
          // look up; a non-numeric value raises NumberFormatException here.
          data = getAnnotationsForSigAnnot(Long.valueOf(getStringParam("SigAnnot")), vContext, info, aConn);
      }
      else
      {
          Long portfolioid = null;
          // A missing WorkflowStep leaves stepID null, which makes getAnnotationsForStep fall back
          // to all steps of the portfolio.
          Long stepID      = getPathId( "WorkflowStep" );
          portfolioid      = getPathId( "Portfolio" );
          String astep     = getStringParam( "WorkflowAction" );
          String auser     = getStringParam( "User" );

          if (portfolioid != null && auser != null && astep != null) {
              // WorkflowAction must be an integer or Integer.parseInt throws
              // NumberFormatException; User is likewise parsed with Long.valueOf.
              int vAction = Integer.parseInt(astep);
              data = getAnnotationDetails(portfolioid, stepID, Long.valueOf(auser), vAction, info, aConn);
          } else {
              if (portfolioid != null) {
                  if (auser != null && astep != null) {
                      // get annotation details for the given user and action
                      int vAction = Integer.parseInt(astep);
                      data = getAnnotationDetails(portfolioid, stepID, Long.valueOf(auser), vAction, info, aConn);
                  } else {
                      // get all Annotations for the workflow step
                      data = getAnnotationsForStep(portfolioid, stepID, info, aConn);
                  }
              } else {
                  // Without a Portfolio none of the lookups applies, so the request is rejected as
                  // having the wrong parameters.
                  throw wrongParameterCountException();
              }
          }

      }
  }

  @Override
  protected void handlePostOrPut(RequestContext aReq, Connection aConn )
      throws RestException
  {
      // POST and PUT behave the same. The string is the right the caller must hold, which
      // handleAnnotationUpdate checks before anything is read or written.
      handleAnnotationUpdate("welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation", aReq, aConn);
  }

  @Override
  protected void handleDelete(RequestContext aReq, Connection aConn)
      throws RestException
  {
    // Annotations cannot be deleted through this handler.
    throw methodNotAllowedException();
  }

    @Override
    public StringBuilder getIndexPage()
    {
        // This handler provides no index page.
        return null;
    }

    /**
     * Returns the annotations stored for one portfolio step, keyed by document ID as a string,
     * each value a list of annotation maps. Access is checked with status and user checks on
     * before the step is loaded, so a denied caller gets no data. A null step ID hands over to the
     * portfolio-wide lookup, which skips the status check. Documents appear in the order their
     * first annotation was found.
     */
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
                        aSigAnnotMapList.add(toMap(aSigAnnot));
                    }

                    // Keys are strings of the document ID, e.g. document 12 gives "12".
                    aSigAnnotMap.put("" + aAnnotEntry.getKey(), aSigAnnotMapList);
                }
            }

            return aSigAnnotMap;
        }
    }

    /**
     * Gathers the annotations of every step of the portfolio and regroups them by document, so a
     * document annotated in several steps gets one combined list. Example: step A has a1 on
     * document 3, and step B has b1 on document 3 and b2 on document 4; the result is {"3": [a1,
     * b1], "4": [b2]}. Only the user is checked, not the status, and no step is passed to the
     * access check.
     */
    private final Map<String, Object> getAnnotationsForPortfolio( Long aPfId, RequestContext aReq, Connection aConn )
            throws SQLException, RestException, ServiceException {

        boolean aCheckStatus = false;
        boolean aCheckUser = true;

        WorkflPortfolio aPortfolio = loadPortfolio(aPfId, aReq, aConn);

        checkPortfolioAccess(aPortfolio,
                null, "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
                aCheckStatus, aCheckUser, aReq, aConn);

        WflPfStepDao aStepDao = new WflPfStepDao(aReq, getDaoSettings());
        List<WorkflPfStep> aStepList = aStepDao.findByPortfolioId(aPortfolio.getId(), aConn);

        if (aStepList.isEmpty()) {
            // A portfolio without steps yields an empty, immutable map rather than an error.
            return Collections.emptyMap();
        }

        List<Map<Integer, List<WflPfDocSigAnnot>>> aAnnotationMapList = new ArrayList<Map<Integer, List<WflPfDocSigAnnot>>>();

        for (WorkflPfStep aStep : aStepList) {
            aAnnotationMapList.add(getDocumentAnnotations(aPortfolio, aStep, aReq, aConn));
        }

        // This keeps the order in which the merged map hands out its documents. That map is a
        // HashMap from groupingBy, so document order is not tied to step order, while each
        // document's list keeps step order and then lookup order.
        Map<String, Object> aSigAnnotMap = new LinkedHashMap<String, Object>();

        // merge the annotations of all steps
        Map<Integer, List<WflPfDocSigAnnot>> aMergedAnnotationMap = aAnnotationMapList.stream()
                .flatMap(map -> map.values().stream().flatMap(Collection::stream))
                .collect(Collectors.groupingBy(annot -> annot.getDocumentId().intValue()));

        if (aMergedAnnotationMap != null) {
            for (Map.Entry<Integer, List<WflPfDocSigAnnot>> aAnnotEntry : aMergedAnnotationMap.entrySet()) {
                List<Map<String, Object>> aSigAnnotMapList = new ArrayList<Map<String, Object>>();
                List<WflPfDocSigAnnot> aAnnotationList = aAnnotEntry.getValue();

                for (WflPfDocSigAnnot aSigAnnot : aAnnotationList) {
                    aSigAnnotMapList.add(toMap(aSigAnnot));
                }

                aSigAnnotMap.put("" + aAnnotEntry.getKey(), aSigAnnotMapList);
            }
        }

        return aSigAnnotMap;

    }

    /**
     * Returns the annotation settings for one action. Portfolio access (status and user) is
     * checked only when the requested user is not the logged-in one, and the step ID is used only
     * for that check. Without Initials the settings map itself is returned. With Initials, the
     * action's settings go under the action number and those of annotation type 6 under "24".
     * Example: action 3 with Initials gives {"3": settings for 3, "24": settings of type 6}.
     */
    private final Map<String, Object> getAnnotationDetails( Long aPfId,
                                                            Long aStepId, Long aUserId,
                                                            int aAction,
                                                            RequestContext aReq,
                                                            Connection aConn)
            throws ServiceException, SQLException, RestException {

        WorkflPortfolio aPortfolio = loadPortfolio(aPfId, aReq, aConn);

        // check if aUserId is current user:
        if ( !(aUserId != null && aUserId.equals(getLoggedInUserIdId())) ) {
            // The full check runs for a null user ID as well as for a different one.
            checkPortfolioAccess(aPortfolio,
                    aStepId, "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails",
                    true, true, aReq, aConn);

        }

        Map<String, Object> aSigAnnotMap =  getAnnotationSettings(aAction, aReq, aConn);

        if (hasRequestParams(new String[]{"Initials"})) {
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

    /**
     * Maps the action to its annotation type through ActionTypeRules, loads that type and the
     * external one at 1000 plus the type, and nests the external settings under
     * "externalannotsettings". Example: an action mapped to type 2 loads types 2 and 1002. Icons
     * stay in both maps because exclusion is off.
     */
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


    /**
     * Builds the settings for every action in ActionTypeRules.ACTION_TYPES, keyed by the action
     * number as a string, each with its external settings under "externalannotsettings". The main
     * annotation is read through SignatureAnnotationService with the workflow context, which may
     * be null, and is cached per annotation type because several actions can map to one type. The
     * external one is loaded with loadSigAnnotation on each pass without a cache. A "24" entry for
     * annotation type 6 is added only when Initials is requested.
     */
    private final Map<String, Object> getAnnotationsForContext( WorkflowContext aContext,
                                               RequestContext aReq,
                                               Connection aConn )
            throws ServiceException, SQLException, RestException {
        // the default parameters handling
        boolean aExcludeIcons = !Boolean.parseBoolean(getParameter(new String[]{"includeicons"}));

        SigAnnotation aSigAnnot;
        int aAnnotationType;
        Map<String, Object> aSigAnnotMap;
        Map<String, Object> aExternalSigAnnotMap;

        Map<String, Object> aSigAnnots = new HashMap<String, Object>();
        // This cache maps annotation type to loaded annotation for this call only. A null result
        // is stored too but reads as a miss, so it is fetched again for the next action of that
        // type.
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

        // The loop fills key "24" only if some action number is 24, and then its entry is kept
        // instead of the type 6 settings.
        String aAnnotationKey = String.valueOf(24);
        if( hasRequestParams(new String[]{"Initials"}) &&
                !aSigAnnots.containsKey( aAnnotationKey ) )
        {
            aSigAnnotMap = sigAnnotationToMap( loadSigAnnotation( 6, aReq, aConn ), false );
            aSigAnnots.put( aAnnotationKey, aSigAnnotMap );
        }

        return aSigAnnots;
    }

    /**
     * Returns the settings of the one annotation type named by the SigAnnot parameter, which
     * arrives here as aPfId, plus the external type 1000 higher under "externalannotsettings".
     * Example: SigAnnot=5 reads types 5 and 1005. Unlike getAnnotationsForContext, both lookups go
     * through SignatureAnnotationService with the workflow context. Only the main map obeys
     * includeicons; the external one keeps its icon.
     */
    private final Map<String, Object> getAnnotationsForSigAnnot(Long aPfId,
                                               WorkflowContext aContext,
                                               RequestContext aReq,
                                               Connection aConn )
            throws ServiceException, SQLException, RestException {
        // the default parameters handling
        boolean aExcludeIcons = !Boolean.parseBoolean(getParameter(new String[]{"includeicons"}));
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


    /** The workflow context of the org with the ID or name; 404 if there is none. */
    private WorkflowContext loadWorkflowContext(String aNameOrId, RequestContext aReq, Connection aConn)
            throws SQLException, ServiceException, RestException {
        WorkflowContextDao aDao = new WorkflowContextDao(aReq, getDaoSettings());
        // A value that StringUtils.isNumber accepts is taken as an ID, anything else as a name;
        // both lookups are limited to the current org.
        WorkflowContext aContext = StringUtils.isNumber(aNameOrId)
                ? aDao.findById(Long.valueOf(aNameOrId), getOrgId(), aConn)
                : aDao.findByNameInOrg(aNameOrId, getOrgId(), aConn);
        if (aContext == null) {
            throw itemNotFoundException("Context", aNameOrId);
        }
        return aContext;
    }

    /** The annotations of the documents of the portfolio step, by document ID. */
    private Map<Integer, List<WflPfDocSigAnnot>> getDocumentAnnotations(WorkflPortfolio aPortfolio, WorkflPfStep aStep,
            RequestContext aReq, Connection aConn) throws SQLException {
        // The pattern sets the portfolio and step IDs, so the example search returns the
        // annotations of that step. Grouping into a LinkedHashMap keeps documents in the order
        // their first annotation came back, and getAnnotationsForStep returns them in that order.
        WflPfDocSigAnnot aPattern = new WflPfDocSigAnnot();
        aPattern.setPortfolioId(aPortfolio.getId());
        aPattern.setPortfolioStepId(aStep.getId());
        return new WflPfDocSigAnnotDao(aReq, getDaoSettings()).findByExample(aPattern, aConn).stream()
                .collect(Collectors.groupingBy(annot -> annot.getDocumentId().intValue(), LinkedHashMap::new, Collectors.toList()));
    }

    /** The settings of the annotation; its signer icon in Base64 unless icons are excluded. */
    private static Map<String, Object> sigAnnotationToMap(SigAnnotation aSigAnnot, boolean aExcludeIcons) {
        // The raw icon bytes are removed from the map. They come back Base64-encoded only when
        // icons are wanted and present, so the icon never reaches the response as a byte array.
        // Example: with aExcludeIcons false and an icon, "signericon" holds its Base64 text; with
        // true, the key is absent.
        Map<String, Object> aMap = toMap(aSigAnnot);
        byte[] aIcon = (byte[]) aMap.remove("signericon");
        if (!aExcludeIcons && aIcon != null) {
            aMap.put("signericon", Base64Codec.encode(aIcon));
        }
        return aMap;
    }

    /**
     * Stores the posted width, height and enabled flag in the org's annotation of the type in the
     * path (SigAnnot/&lt;type&gt;, else 0) for the context in the path (else for every context),
     * creating it if the org has none; answers with its settings.
     */
    private void handleAnnotationUpdate(String aRight, RequestContext aReq, Connection aConn) throws RestException {
        // The right is checked first, so a caller without it gets 403 before any parameter is
        // parsed or the database is written.
        if (!AuthorizationChecker.hasPermission(aRight, aReq, aConn)) {
            throw new RestException("User '" + AuthorizationChecker.getUserName() + "' is not allowed to update signature annotations.", 403);
        }
        try {
            String aType = getStringParam("SigAnnot");
            // Without SigAnnot the type is 0. A non-numeric value throws NumberFormatException,
            // which the catch below reports as an invalid SigAnnot; that catch covers any such
            // exception raised later in the block too.
            int aSignTypeId = aType == null ? 0 : Integer.parseInt(aType);
            String aContextId = getStringParam("Context");
            // A null filter stands for no context; a given but unknown context ends the update
            // with 404 from loadWorkflowContext.
            Long aContextFilter = aContextId == null ? null : loadWorkflowContext(aContextId, aReq, aConn).getContextId();

            SignatureAnnotationService aService = new SignatureAnnotationService(aReq, getDaoSettings());
            SigAnnotation aPattern = new SigAnnotation();
            aPattern.setOrgId(getOrgId());
            aPattern.setSignTypeId(aSignTypeId);
            SigAnnotation aSigAnnot = null;
            // All org annotations of the type are fetched, and the one whose context filter
            // matches is picked; if several match, the last one in the list wins.
            for (SigAnnotation aStored : aService.findByPattern(aPattern, aConn)) {
                if (BooleanUtils.isEqual(aStored.getContextFilter(), aContextFilter)) {
                    aSigAnnot = aStored;
                }
            }
            boolean aIsNew = aSigAnnot == null;
            // No match means a new annotation. The search pattern, already holding org and type,
            // is reused, bound to the requested context and enabled by default.
            if (aIsNew) {
                aSigAnnot = aPattern;
                aSigAnnot.setWorkflowContextId(aContextFilter);
                aSigAnnot.setEnabled(true);
            }
            // Only the values sent are applied; an absent width, height or enabled flag leaves the
            // stored value, or for a new annotation its default, in place. Example: posting
            // width=120 alone changes only the width.
            Integer aWidth = getInteger("width");
            Integer aHeight = getInteger("height");
            Boolean aEnabled = MapUtils.getBooleanOrNull(getRequestParamMap(), "enabled");
            if (aWidth != null) {
                aSigAnnot.setWidth(aWidth);
            }
            if (aHeight != null) {
                aSigAnnot.setHeight(aHeight);
            }
            if (aEnabled != null) {
                aSigAnnot.setEnabled(aEnabled);
            }
            if (aIsNew) {
                aService.insert(aSigAnnot, aConn);
            } else {
                aService.update(aSigAnnot, aConn);
            }
            // The response echoes the stored settings without the signer icon.
            data = sigAnnotationToMap(aSigAnnot, true);
        } catch (NumberFormatException e) {
            throw invalidParameterValueException("SigAnnot", e);
        } catch (SQLException | ServiceException | FieldValidationException e) {
            throw serverErrorWithCauseException("Cannot store the signature annotation", e);
        }
    }
}
