package seltato;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Loads REST request classes. The package and class name of a request's class representation follow the request
 * URL path: the path segments are joined with dots and prefixed with <code>welroren.secsignid.</code>.<br>
 * Candidate classes are tried from the first three path segments up to the full path. A candidate must be of the
 * type {@link RestRequestHandler2}.
 */
public class RestRequestLoader
{

    /**
     * 
     * Try to get the base URL (everything starting with the mandatory <code>rest/</code> and then until <code>v1</code> or
     * <code>v2</code> including the both)<br>
     * 
     * @param path the path to check
     * @return the extracted base path
     */
    public static String getRestBasePath( String path )
    {
        // Gives null for an empty path or one not starting with the lower-case "rest/".
        if( StringUtils.isEmpty( path ) )
        {
            return null;
        }

        if( !path.startsWith( "rest/" ) )
        {
            return null;
        }
        String[] split = StringUtils.split( path, '/' );

        List<String> list = new ArrayList<String>();
        // Keeps segments up to and including the first "v1" or "v2". Example:
        // "rest/api/v1/User/list" gives "rest/api/v1/". Without a version segment the whole path
        // is kept, and a trailing slash is always added.
        for( String p : split )
        {
            if( p.equals( "v1" ) || p.equals( "v2" ) )
            {
                list.add( p );
                break;
            }
            list.add( p );
        }
        return String.join( "/", list ) + "/";
    }

    /**
     * 
     * Strip off the base path.
     * 
     * @param path the path to remove the base path from
     * @return the stripped path
     */
    public static String stripBasePath( String path )
    {
        if( path == null )
        {
            return null;
        }
        // Example: "rest/api/v1/User/list" becomes "User/list".
        String p = StringUtils.removePrefix( path, getRestBasePath( path ) );
        return p;
    }

    /**
     * Tries to find a matching request class for a request at a certain path. Will not create any instance of a class.
     * 
     * @param path the path to find the request class name from
     * @return the name of the request class representation
     * 
     * @throws ClassNotFoundException if no matching class is found
     */
    public static String findRequestClass( String path )
        throws ClassNotFoundException
    {
        String[] split = parseRestPath( path );

        // Starts at three because parseRestPath guarantees at least three segments. Shortest
        // candidate first, so the first loadable class wins. Example: "rest/v1/User/list" tries
        // "welroren.secsignid.rest.v1.User" before "welroren.secsignid.rest.v1.User.list".
        for( int i = 3; i <= split.length; i++ )
        {
            String className = buildClassName( split, i );
            try
            {
                Class<?> clazz = loadRequestClass( className );
                if( clazz != null )
                {
                    return className;
                }
            }
            catch( ClassNotFoundException | InstantiationException e )
            {
                // ignore
            }
        }

        throw new ClassNotFoundException( "Cannot find REST request class for path '" + path + "'." );
    }

    /**
     * The REST classes by their original dotted names (those the permission keys use), each to the
     * class that stands for it. Every part adds the rows of its resources.
     */
    private static final Map<String, String> restClasses = new HashMap<String, String>();
    static
    {
        // runtime
        restClasses.put( "welroren.secsignid.rest.v1.ServerConfiguration", "seltato.ServerConfigHandler" );
        restClasses.put( "welroren.secsignid.rest.oidc.v1.Authorize", "seltato.OidcAuthorizationCodeHandler" );
        restClasses.put( "welroren.secsignid.rest.oidc.v1.Token", "seltato.OidcProviderResource" );
        restClasses.put( "welroren.secsignid.rest.oidc.v1.JWKS_JSON", "seltato.OidcProviderResource" );
        restClasses.put( "welroren.secsignid.rest.oidc.v1.UserInfo", "seltato.OidcProviderResource" );
        restClasses.put( "welroren.secsignid.rest.oidc.v1.EndSession", "seltato.OidcProviderResource" );
        // login (the steps after the dashboard login page have no original name: they stand under
        // the names of their steps)
        restClasses.put( "welroren.secsignid.rest.login.v1.DashboardLogin", "seltato.LoginInitPage" );
        restClasses.put( "welroren.secsignid.rest.login.v1.DashboardLogout", "seltato.LogoutPage" );
        restClasses.put( "welroren.secsignid.rest.login.v1.Username", "seltato.UsernameLoginPage" );
        restClasses.put( "welroren.secsignid.rest.login.v1.Password", "seltato.LdapPasswordLoginStep" );
        restClasses.put( "welroren.secsignid.rest.login.v1.MailOtp", "seltato.MailOtpLogin" );
        restClasses.put( "welroren.secsignid.rest.login.v1.PasswordReset", "seltato.PasswordResetStep" );
        restClasses.put( "welroren.secsignid.rest.v2.Login", "seltato.SimpleLoginHandler" );
        restClasses.put( "welroren.secsignid.rest.v2.OTP", "seltato.MailOtpRest" );
        restClasses.put( "welroren.secsignid.rest.v2.MobilePhoneOnBoarding", "seltato.MobilePhoneNumberRest" );
        restClasses.put( "welroren.secsignid.rest.boss.v1.Swagger", "seltato.BossRestApiV1" );
        restClasses.put( "welroren.secsignid.rest.boss.v1.ResetPassword", "seltato.PasswordResetResource" );
        restClasses.put( "welroren.secsignid.rest.boss.v1.UserStatus", "seltato.UserStatusRestRequest" );
        restClasses.put( "welroren.secsignid.rest.boss.v1.UserData", "seltato.UserDataRestRequest" );
        restClasses.put( "welroren.secsignid.rest.boss.v1.TwoStepAuth", "seltato.TwoStepAuthRestRequest" );
        // login (FIDO, SAML and OIDC administration, sign-up)
        restClasses.put( "welroren.secsignid.rest.v2.FIDOSettings", "seltato.FidoSettingsHandler" );
        restClasses.put( "welroren.secsignid.rest.v2.FIDOMetaData", "seltato.FidoMetaDataHandler" );
        restClasses.put( "welroren.secsignid.rest.v2.FIDOConformanceTest", "seltato.FidoConformanceTestHandler" );
        restClasses.put( "welroren.secsignid.rest.login.v1.FidoLogin", "seltato.FidoLoginPage" );
        restClasses.put( "welroren.secsignid.rest.v1.SAMLServiceProvider", "seltato.SamlServiceProvResource" );
        restClasses.put( "welroren.secsignid.rest.v1.SAMLResponseAttribute", "seltato.SamlRespAttribDialog" );
        restClasses.put( "welroren.secsignid.rest.v1.SAMLAttributeFormatType", "seltato.SamlAttributeFormatTypeResource" );
        // (the SAML identity provider's login page resource has no original name: it stands under this one)
        restClasses.put( "welroren.secsignid.rest.v1.SAMLLogin", "seltato.SamlLoginRestHandler" );
        restClasses.put( "welroren.secsignid.rest.v1.OidcClient", "seltato.OidcClientResource" );
        restClasses.put( "welroren.secsignid.rest.v1.OidcIDTokenClaim", "seltato.OidcIdTokenClaimResource" );
        restClasses.put( "welroren.secsignid.rest.v1.SignUp", "seltato.SignUpResource" );
        restClasses.put( "welroren.secsignid.rest.v1.Ticket", "seltato.TicketResource" );
        restClasses.put( "welroren.secsignid.rest.onboarding.v1.Signup", "seltato.SignupHandler" );
        restClasses.put( "welroren.secsignid.rest.boss.v1.EmailOnboarding", "seltato.EmailOnboardingHandler" );
        restClasses.put( "welroren.secsignid.rest.v2.Eid", "seltato.EidStatusPage" );
        // pki
        restClasses.put( "welroren.secsignid.rest.certocsp.v1.CRL", "seltato.CrlRestRequest" );
        restClasses.put( "welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm", "seltato.CryptoAlgResource" );
        restClasses.put( "welroren.secsignid.rest.certocsp.v1.Timestamp", "seltato.CertOcspTimestamp" );
        restClasses.put( "welroren.secsignid.rest.certocsp.v1.UserCertificateNameAttribute", "seltato.UserCertNameAttrList" );
        restClasses.put( "welroren.secsignid.rest.v1.CertSignReq", "seltato.CertSignReqRestResource" );
        restClasses.put( "welroren.secsignid.rest.v1.CertificateConfig", "seltato.CertificateConfigRestResource" );
        restClasses.put( "welroren.secsignid.rest.v1.CertProfile", "seltato.CertProfileService" );
        restClasses.put( "welroren.secsignid.rest.v1.RegistrationAuthority", "seltato.RegistAuthHandler" );
        // (the trusted-list signing has no original name: it stands under its function's name)
        restClasses.put( "welroren.secsignid.rest.v1.TrustedListSign", "seltato.TrustedListSignResource" );
        // mobile
        restClasses.put( "welroren.secsignid.rest.v2.PushNotificationSettings", "seltato.PushNotificationSettingsPage" );
        // admin (e-mail templates, annotations; the design pages have no original name and stand
        // under their class names in the custom area)
        restClasses.put( "welroren.secsignid.rest.v1.EMailTemplateGroup", "seltato.EMailTemplateGroupResource" );
        restClasses.put( "welroren.secsignid.rest.v1.EMailPattern", "seltato.EMailTemplateResource" );
        restClasses.put( "welroren.secsignid.rest.v1.SignatureAnnotation", "seltato.AnnotationHandler" );
        for( String design : new String[] { "PatternColors", "PatternPreviewColors", "PatternPreviewButtons", "PatternTexts",
            "PatternDashboardSettings", "PatternEmailSettings", "LogoFontCustomization", "LogoCustomization", "FontCustomization" } )
        {
            restClasses.put( "welroren.secsignid.rest.custom.v1." + design, "seltato." + design );
        }
        // workflow (REST resources)
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.SPWorkflow", "seltato.WorkflowRestHandler" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.SPTemplate", "seltato.WorkflowTemplateRest" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset", "seltato.WorkflowPresetResource" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext", "seltato.WorkflowContextHandler" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig", "seltato.WorkflowProtocolConfigResource" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction", "seltato.WorkflowActionList" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern", "seltato.SignaturePortalSignerPatternResource" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.SPProcuration", "seltato.ProcurationSupplementResource" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.SPRevisionDocument", "seltato.WorkflowRevisionResource" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.SPEntity", "seltato.SingleEntityResource" );
        restClasses.put( "welroren.secsignid.rest.v1.SignatureProvider", "seltato.SignatureProviderResource" );
        restClasses.put( "welroren.secsignid.rest.v1.RemoteSignatureProvider", "seltato.RemoteSignatureProviderResource" );
        restClasses.put( "welroren.secsignid.rest.v1.RemoteSignatureProviderType", "seltato.RemoteSignatureProviderTypeResource" );
        // (the seal/sign API has no original name: it stands under its class name, with the paths .../SealSign/Seal and .../SealSign/Sign)
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.SealSign", "seltato.SealSignHandler" );
        // (the identity verification has no original name either: it stands under its class name, .../IdentityVerification)
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.IdentityVerification", "seltato.IdentityVerificationHandler" );
        // workflow (pages and step access)
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.ui.SignatureEditor", "seltato.SignatureEditorPage" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.SPSearch", "seltato.ParticipantSearchPage" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.ui.DirectSign", "seltato.DirectSignPage" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.ui.SignaturePublic", "seltato.SignaturePublicPage" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.ui.SignatureStatus", "seltato.SignatureStatusPage" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.ui.SignatureProcessStatus", "seltato.SignatureProcessStatusPage" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.ui.SignatureValidator", "seltato.SignatureValidatorPage" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.ui.SignatureValidatorPublic", "seltato.PublicSignatureValidatorPage" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.PasswordAuth", "seltato.PasswordAuthHandler" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.OTPAuth", "seltato.OtpAuthHandler" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.ui.Dashboard", "seltato.DashboardPage2" );
        // (the template page has no original name: it stands beside the templates resource, .../ui/SPTemplate)
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.ui.SPTemplate", "seltato.WorkflowTemplatePage" );
        // (the portfolio lock has no original name: it stands under its class name, .../PortfolioLock/Portfolio/<id>[/WorkflowStep/<id>])
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.PortfolioLock", "seltato.PortfolioLockResource" );
        // admin (REST)
        restClasses.put( "welroren.secsignid.rest.v1.UserGroup", "seltato.UserGroupResource" );
        restClasses.put( "welroren.secsignid.rest.v1.Enrollment", "seltato.UserImporter" );
        restClasses.put( "welroren.secsignid.rest.v1.Organization", "seltato.OrganizationResource" );
        restClasses.put( "welroren.secsignid.rest.v1.OrgConfig", "seltato.OrgConfigResource" );
        restClasses.put( "welroren.secsignid.rest.v1.Schedule", "seltato.ServerScheduleRest" );
        restClasses.put( "welroren.secsignid.rest.v2.DataDeletionHistory", "seltato.DataDeletionHistoryRest" );
        restClasses.put( "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage", "seltato.SignatureImageResource" );
    }

    /**
     * The original dotted name of a REST class (as the permission keys and the REST paths use it),
     * or the class's own name when it stands under that name.
     */
    public static String getRestClassName( Class<?> clazz )
    {
        for( Map.Entry<String, String> entry : restClasses.entrySet() )
        {
            if( entry.getValue().equals( clazz.getName() ) )
            {
                return entry.getKey();
            }
        }
        return clazz.getCanonicalName();
    }

    private static Class<?> loadRequestClass( String className )
        throws InstantiationException, ClassNotFoundException
    {
        Class<?> clazz = Class.forName( restClasses.getOrDefault( className, className ) );
        // A class outside the RestRequestHandler2 hierarchy is reported as InstantiationException,
        // so callers skip it like a missing class.
        if( !RestRequestHandler2.class.isAssignableFrom( clazz ) )
        {
            throw new InstantiationException( className + " is not of type REST request." );
        }
        return clazz;
    }

    private static String buildClassName( String[] split, int length )
    {
        return "welroren.secsignid." + StringUtils.joinFrom( split, ".", length );
    }

    @NotNull
    private static String[] parseRestPath( String path )
        throws ClassNotFoundException
    {
        // first elements specifies the package
        String[] split = StringUtils.split( path, '/' );

        if( split == null || split.length < 1 )
        {
            throw new ClassNotFoundException( "Cannot find REST request class. The URL has no path." );
        }

        if( !split[0].equalsIgnoreCase( "rest" ) )
        {
            throw new ClassNotFoundException( "Cannot find REST request class. The URL path does not point to rest package." );
        }

        // Needs "rest" plus at least two more segments, the minimum candidate length.
        if( split.length < 3 )
        {
            throw new ClassNotFoundException( "Cannot find REST request class. The URL path does not point to rest class." );
        }

        return split;
    }

    /**
     * 
     * @param httpRequest the request provided by the user to the API
     * @param secSignWebServerRequest the SecSignWebServerRequest instance from which to get classes
     * @return an instance of class <code>path</code> points to or <code>null</code>.
     * @throws ClassNotFoundException
     */
    public static RestRequestHandler2 loadRequestInstance( HttpRequestUrl httpRequest,
                                                           SecSignWebHandler secSignWebServerRequest )
        throws ClassNotFoundException
    {
        Objects.requireNonNull( httpRequest, "Cannot load and init REST class. HttpRequestUrl is null." );
        Objects.requireNonNull( secSignWebServerRequest, "Cannot load and init REST class. secSignWebServerRequest is null." );

        // Candidates are tried shortest first. The first one that loads and constructs is
        // returned; if all fail, ClassNotFoundException lists every class name tried.
        String[] split = parseRestPath( httpRequest.getPath() );

        int i = 3;
        List<String> classNames = new ArrayList<String>();
        while( i <= split.length )
        {

            String className = buildClassName( split, i );

            try
            {
                return instantiateRequest( className, secSignWebServerRequest );

            }
            catch( ClassNotFoundException ex )
            {
                classNames.add( className );
                i++;
                continue;
            }
            catch( Exception ex )
            {
                // any failure is treated like a missing class and the next candidate is tried
                classNames.add( className );
                Log.error( ex );
                i++;
                continue;
            }
            catch( NoClassDefFoundError noDef )
            {
                // NoClassDefFoundError is an Error, not an Exception, so the catch above does not
                // take it. It is treated like a missing class.
                classNames.add( className );
                i++;
                continue;
            }
        }

        if( !classNames.isEmpty() )
        {
            throw new ClassNotFoundException( classNames.toString() );
        }

        return null;

    }

    /**
     * The class must be a RestRequestHandler2 and declare a constructor taking exactly one
     * SecSignWebHandler, or none at all.
     */
    public static RestRequestHandler2 instantiateRequest( String className,
                                                          SecSignWebHandler secSignWebServerRequest )
        throws ClassNotFoundException, InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
        Class<?> clazz = loadRequestClass( className );
        Constructor<?> constructor;
        try
        {
            constructor = clazz.getDeclaredConstructor( SecSignWebHandler.class );
        }
        catch( NoSuchMethodException noHandlerConstructor )
        {
            // Most resources declare no constructor and get the handler through the base class.
            return RestRequestHandler2.newInstance( clazz.getDeclaredConstructor(), secSignWebServerRequest );
        }
        return ( RestRequestHandler2 ) constructor.newInstance( secSignWebServerRequest );

    }

}
