-- Schema of the secpkidb database for PostgreSQL. Each entity has a table named after its class
-- with a column for each attribute; the key column is the class name followed by "Id" unless the
-- entity names another key. Unquoted names, so PostgreSQL folds them to lower case.

-- The version table that ConnectionPool probes on every connection it hands out again.
CREATE TABLE SecPKIDBVersion (
  SecPKIDBVersionId BIGSERIAL PRIMARY KEY,
  version TEXT
);

CREATE TABLE ArchDocument (
  ArchDocumentId BIGSERIAL PRIMARY KEY,
  ArchPortfolioId BIGINT,
  WorkflDocumentId BIGINT,
  DocumentName TEXT,
  Document BYTEA,
  DocDownloadCount BIGINT,
  HasSignature BOOLEAN,
  SignaturesValid BOOLEAN,
  Signatures BYTEA,
  ValidationRepDoc BYTEA
);

CREATE TABLE ArchPortfolio (
  ArchPortfolioId BIGSERIAL PRIMARY KEY,
  WorkflPortfolioId BIGINT,
  UserIdId BIGINT,
  ModifiedBy BIGINT,
  OrgId BIGINT,
  DateCreated TIMESTAMP,
  DateChanged TIMESTAMP,
  FetchCount BIGINT,
  FileId TEXT,
  ProcessedStatus BOOLEAN,
  ProcessedStatusMsg TEXT
);

CREATE TABLE AlertAdmin (
  AlertAdminId BIGSERIAL PRIMARY KEY,
  alertTypeId BIGINT,
  orgId BIGINT,
  mailTo TEXT,
  mailCC TEXT,
  mailSubject TEXT,
  alertText TEXT
);

CREATE TABLE AlertType (
  AlertTypeId BIGSERIAL PRIMARY KEY,
  description TEXT
);

CREATE TABLE AlignmentType (
  alignmentTypeId BIGSERIAL PRIMARY KEY,
  description TEXT
);

CREATE TABLE BoErrorType (
  BoErrorTypeId BIGSERIAL PRIMARY KEY,
  description TEXT,
  alertText TEXT
);

CREATE TABLE CityLocation (
  CityLocationId BIGSERIAL PRIMARY KEY,
  CountryShortName2 TEXT,
  Region TEXT,
  CityName TEXT,
  PostalCode TEXT,
  Latitude TEXT,
  Longitude TEXT
);

CREATE TABLE CityWhoIsIP (
  startIpNum BIGSERIAL PRIMARY KEY,
  EndIpNum BIGINT,
  CityLocationId BIGINT
);

CREATE TABLE CnfgImpExpTables (
  CnfgImpExpTablesId BIGSERIAL PRIMARY KEY,
  configImpExportId BIGINT,
  affectedTable TEXT
);

CREATE TABLE ConfigImpExport (
  ConfigImpExportId BIGSERIAL PRIMARY KEY,
  dateCreated TIMESTAMP,
  imported BOOLEAN,
  export TEXT,
  json BYTEA,
  orgId BIGINT
);

CREATE TABLE Contact (
  ContactId BIGSERIAL PRIMARY KEY,
  personID BIGINT,
  orgID BIGINT,
  contactTypeId BIGINT,
  co TEXT,
  address1 TEXT,
  address2 TEXT,
  zipCode TEXT,
  city TEXT,
  telNr TEXT,
  countryID BIGINT,
  state TEXT
);

CREATE TABLE ContactShadow (
  contactID BIGSERIAL PRIMARY KEY,
  shadowCreatedBy BIGINT,
  shadowDateCreated TIMESTAMP,
  shadowActionType INTEGER,
  shadowOrgId BIGINT,
  personID BIGINT,
  orgID BIGINT,
  contactTypeId BIGINT,
  co TEXT,
  address1 TEXT,
  address2 TEXT,
  zipCode TEXT,
  city TEXT,
  telNr TEXT,
  countryID BIGINT,
  state TEXT
);

CREATE TABLE ContactType (
  ContactTypeId BIGSERIAL PRIMARY KEY,
  shortName TEXT,
  Description TEXT
);

CREATE TABLE Country (
  CountryId BIGSERIAL PRIMARY KEY,
  ShortName2 TEXT,
  ShortName3 TEXT,
  Name TEXT
);

CREATE TABLE CountryWhoIsIP (
  startIpNum BIGSERIAL PRIMARY KEY,
  EndIpNum BIGINT,
  CountryId BIGINT
);

CREATE TABLE DashbrdPosition (
  dashbrdPositionId BIGSERIAL PRIMARY KEY,
  description TEXT
);

CREATE TABLE DataType (
  DataTypeId BIGSERIAL PRIMARY KEY,
  description TEXT
);

CREATE TABLE DocTimestampType (
  DocTimestampTypeId BIGSERIAL PRIMARY KEY,
  Description TEXT
);

CREATE TABLE DocType (
  DocTypeId BIGSERIAL PRIMARY KEY,
  Description TEXT
);

CREATE TABLE CertProfile (
  CertProfileId BIGSERIAL PRIMARY KEY,
  active BOOLEAN,
  country TEXT,
  countryRule INTEGER,
  givenName TEXT,
  givenNameRule TEXT,
  issuerType INTEGER,
  locality TEXT,
  localityRule TEXT,
  organization TEXT,
  organizationRule TEXT,
  organizationalUnit TEXT,
  organizationalUnitRule TEXT,
  pinLetterId BIGINT,
  postalCode TEXT,
  postalCodeRule TEXT,
  profileName TEXT,
  rsaKeyLength INTEGER,
  state TEXT,
  stateRule TEXT,
  streetAddress TEXT,
  streetAddressRule TEXT,
  surname TEXT,
  surnameRule TEXT,
  title TEXT,
  titleRule TEXT,
  defaultProfile BOOLEAN,
  allowedDnsDomain TEXT,
  commonNameSel BIGINT,
  commonNameVal TEXT,
  countryNameSel BIGINT,
  countryNameVal TEXT,
  crlDistPointSel BIGINT,
  crlDistPointVal TEXT,
  customer TEXT,
  eccCurveOid TEXT,
  givenNameSel BIGINT,
  givenNameVal TEXT,
  hashAlgId BIGINT,
  keyUsageBits BIGINT,
  localityNameSel BIGINT,
  localityNameVal TEXT,
  ocspUrlSel BIGINT,
  ocspUrlVal TEXT,
  orgId BIGINT,
  orgNameSel BIGINT,
  orgNameVal TEXT,
  orgUnitNameSel BIGINT,
  orgUnitNameVal TEXT,
  postalCodeSel BIGINT,
  postalCodeVal TEXT,
  readOnly BOOLEAN,
  regAuthPinLetterId BIGINT,
  restrictionSel BIGINT,
  restrictionVal TEXT,
  rsaKeyBits BIGINT,
  rsaKeyBitsA BIGINT,
  sanDnsNamesMax BIGINT,
  sanRfc822NameSel BIGINT,
  sanRfc822NameVal TEXT,
  stateOrProvinceSel BIGINT,
  stateOrProvinceVal TEXT,
  streetAddressSel BIGINT,
  streetAddressVal TEXT,
  surNameVal TEXT,
  surnameSel BIGINT,
  titleSel BIGINT,
  titleVal TEXT,
  usrPrinciplNameSel BIGINT,
  usrPrinciplNameVal TEXT,
  validDays BIGINT,
  winCaCertTemplate TEXT,
  winCaConfigName TEXT
);

CREATE TABLE CertSignReq (
  CertSignReqId BIGSERIAL PRIMARY KEY,
  certProfileId BIGINT,
  creationDate TIMESTAMP,
  csrBytes BYTEA,
  reasonForViolation BYTEA,
  requestDate TIMESTAMP,
  submitterEmail TEXT,
  submitterId BIGINT,
  softKey BOOLEAN
);

CREATE TABLE CrtProfExpiryWrn (
  CrtProfExpiryWrnId BIGSERIAL PRIMARY KEY,
  warnBeforeMinutes TEXT,
  warnCertHolder TEXT,
  warnRegistAuth TEXT,
  warnTime TIMESTAMP,
  certProfileId BIGINT,
  warnMinutes BIGINT
);

CREATE TABLE CrtProfExtKeyUsg (
  CrtProfExtKeyUsgId BIGSERIAL PRIMARY KEY,
  oid TEXT,
  certProfileId BIGINT
);

CREATE TABLE RegAuthCrtProf (
  RegAuthCrtProfId BIGSERIAL PRIMARY KEY,
  certProfileId BIGINT,
  objectType TEXT,
  parent TEXT,
  registrationAuthorityId BIGINT
);

CREATE TABLE RegAuthExtLdapDr (
  RegAuthExtLdapDrId BIGSERIAL PRIMARY KEY,
  extLdapDirId BIGINT,
  registrationAuthorityId BIGINT
);

CREATE TABLE RegAuthPinLetter (
  RegAuthPinLetterId BIGSERIAL PRIMARY KEY,
  fileName TEXT
);

CREATE TABLE RegistAuth (
  RegistAuthId BIGSERIAL PRIMARY KEY,
  active BOOLEAN,
  adminUserGroupId BIGINT,
  eMailGroupId BIGINT,
  emailTemplateGroupId BIGINT,
  enabled BOOLEAN,
  registrationAuthorityId BIGINT,
  adminEMailAddr TEXT,
  debtorNumber TEXT,
  orgId BIGINT
);

CREATE TABLE SmartCrdCertProf (
  SmartCrdCertProfId BIGSERIAL PRIMARY KEY,
  certLabel TEXT,
  certProfileId BIGINT,
  keyLabel TEXT
);

CREATE TABLE Smartcard (
  SmartcardId BIGSERIAL PRIMARY KEY,
  firmwareVersion TEXT,
  hardwareVersion TEXT,
  manufacturer TEXT,
  maxPinLen BIGINT,
  minPinLen BIGINT,
  model TEXT,
  securityOfficerPin TEXT,
  serialNumber TEXT,
  smartcardProfileId BIGINT,
  status INTEGER,
  userIdId BIGINT,
  pinEncrypted BOOLEAN,
  dateCreated TIMESTAMP,
  ticket TEXT,
  ticketDate TIMESTAMP
);

CREATE TABLE SmartcardHistory (
  SmartcardHistoryId BIGSERIAL PRIMARY KEY,
  actionId BIGINT,
  ownerUserIdId BIGINT,
  triggerUserIdId BIGINT,
  actionType BIGINT,
  adminId BIGINT,
  certificateId BIGINT,
  comment TEXT,
  smartcardId BIGINT,
  userId BIGINT
);

CREATE TABLE SmartcardProfile (
  SmartcardProfileId BIGSERIAL PRIMARY KEY,
  active BOOLEAN,
  defaultSecOfficerPin TEXT,
  genRandomUserPin BOOLEAN,
  orgId BIGINT,
  profileName TEXT,
  tokenLabel TEXT,
  userPinLen BIGINT
);

CREATE TABLE CryptoAlg (
  CryptoAlgId BIGSERIAL PRIMARY KEY,
  bitLength INTEGER,
  evidenceValueUntil TIMESTAMP,
  oid TEXT,
  toBeUsedUntil TIMESTAMP,
  toBeUsedUntilTrSrv TIMESTAMP
);

CREATE TABLE SamlAutoGroup (
  samlProviderID BIGINT,
  genericUserGroupID BIGINT,
  orgID BIGINT,
  PRIMARY KEY (samlProviderID, genericUserGroupID, orgID)
);

CREATE TABLE SamlIdentityProv (
  SamlIdentityProvId BIGSERIAL PRIMARY KEY,
  Name TEXT,
  LogoutUri TEXT,
  PostLoginUri TEXT,
  SsoServiceUrl TEXT,
  NameIdPolicy TEXT,
  AttrForUsername TEXT,
  AssertConsAttr BOOLEAN,
  ForceAuthn BOOLEAN,
  Active BOOLEAN,
  IsPassive BOOLEAN,
  attrForLastName TEXT,
  attrForFirstName TEXT,
  attrForEmail TEXT,
  attrForCountry TEXT,
  attrForState TEXT,
  attrForLocation TEXT,
  attrForDepartmnt TEXT,
  attrForCompany TEXT,
  attrForUpn TEXT,
  attrForAdGuid TEXT,
  attrForAdSid TEXT,
  attrForPosition TEXT,
  orgId BIGINT,
  metaDataUrl TEXT
);

CREATE TABLE SamlRespAttrib (
  SamlRespAttribId BIGSERIAL PRIMARY KEY,
  OrgId BIGINT,
  Name TEXT,
  AttrFrmtTypeId BIGINT,
  ExtLdapDirId BIGINT,
  SourceAttrName TEXT,
  SrcPersDataTypeId BIGINT,
  FixedAttrValue TEXT,
  FixedType BOOLEAN,
  MultiValue BOOLEAN
);

CREATE TABLE SamlSPUserGroup (
  userGroupId BIGINT,
  SamlServiceProvID BIGINT,
  PRIMARY KEY (userGroupId, samlServiceProvID)
);

CREATE TABLE SamlServiceProv (
  SamlServiceProvId BIGSERIAL PRIMARY KEY,
  OrgID BIGINT,
  Name TEXT,
  Issuer TEXT,
  AssertConsumerUrl TEXT,
  RelayStateIdpInit TEXT,
  NameIdFormatId BIGINT,
  NameIdExtLdapDirId BIGINT,
  NameIdSrcAttrName TEXT,
  AudienceRestrict TEXT,
  AuthnContextClsRef TEXT,
  HashAlg TEXT,
  RsaPss BOOLEAN,
  SignUnitId BIGINT,
  allUsersAllowed BOOLEAN
);

CREATE TABLE SecSignID (
  SecSignIDId BIGSERIAL PRIMARY KEY,
  UserName TEXT,
  dateCreated TIMESTAMP,
  PriorityCode TEXT,
  UserIdId BIGINT,
  Password TEXT,
  Salt TEXT,
  resetPassword BOOLEAN,
  totpSecret TEXT,
  totpClockDrift INTEGER,
  loginTypeId BIGINT,
  isTestAccount BOOLEAN,
  isTempAccount BOOLEAN,
  importedFrom TEXT,
  FreezeCount INTEGER,
  lastFreezeDate TIMESTAMP,
  PassIconIndex INTEGER,
  FrozenIconIndex INTEGER,
  cancelCount INTEGER,
  lastCancelDate TIMESTAMP,
  restoreCode TEXT,
  resetRestoreCode TEXT,
  ephemrlRestoreCode TEXT,
  restoreTransactId TEXT,
  restoreStartDate TIMESTAMP,
  pwdTknInvalidDate TIMESTAMP,
  orgId BIGINT,
  dltGracePeriodDate TIMESTAMP,
  dltGracePeriodDura BIGINT
);

CREATE TABLE SecSignIDShadow (
  secSignIdId BIGSERIAL PRIMARY KEY,
  shadowCreatedBy BIGINT,
  shadowDateCreated TIMESTAMP,
  shadowActionType INTEGER,
  UserName TEXT,
  dateCreated TIMESTAMP,
  PriorityCode TEXT,
  UserIdId BIGINT,
  Password TEXT,
  Salt TEXT,
  resetPassword BOOLEAN,
  totpSecret TEXT,
  totpClockDrift INTEGER,
  loginTypeId BIGINT,
  isTestAccount BOOLEAN,
  isTempAccount BOOLEAN,
  importedFrom TEXT,
  FreezeCount INTEGER,
  lastFreezeDate TIMESTAMP,
  PassIconIndex INTEGER,
  FrozenIconIndex INTEGER,
  cancelCount INTEGER,
  lastCancelDate TIMESTAMP,
  restoreCode TEXT,
  resetRestoreCode TEXT,
  ephemrlRestoreCode TEXT,
  restoreTransactId TEXT,
  restoreStartDate TIMESTAMP,
  pwdTknInvalidDate TIMESTAMP,
  orgId BIGINT,
  dltGracePeriodDate TIMESTAMP,
  dltGracePeriodDura BIGINT
);

CREATE TABLE SecSignIDUse (
  SecSignIDUseId BIGSERIAL PRIMARY KEY,
  SecSignIdId BIGINT,
  DateCreated TIMESTAMP,
  SecSignIDUseTypeId BIGINT,
  ServiceIpAddr TEXT,
  serviceStatedAddr TEXT,
  serviceType TEXT,
  pluginName TEXT,
  MobileIpAddr TEXT,
  BrowserIpAddr TEXT,
  BrowserUserAgent TEXT,
  AuthSessionId BIGINT,
  PinUserIdId BIGINT,
  DeviceIndex BIGINT,
  ASN1MessageTypeId BIGINT
);

CREATE TABLE SecSignIDUseType (
  SecSignIDUseTypeId BIGSERIAL PRIMARY KEY
);

CREATE TABLE SecSignIdDelType (
  secSignIdDelTypeId BIGSERIAL PRIMARY KEY,
  description TEXT
);

CREATE TABLE AppKeyProtection (
  AppKeyProtectionId BIGSERIAL PRIMARY KEY
);

CREATE TABLE Pin (
  PinId BIGSERIAL PRIMARY KEY,
  accountName TEXT,
  userIdId BIGINT,
  userName TEXT,
  pinValue TEXT,
  purpose TEXT,
  value TEXT,
  displayName TEXT
);

CREATE TABLE PinTanAdmin (
  PinTanAdminId BIGSERIAL PRIMARY KEY,
  accountActivateFlag BOOLEAN,
  allowDigits TEXT,
  allowKeyProtChange TEXT,
  allowLowercase TEXT,
  allowSpecialChars TEXT,
  allowUppercase TEXT,
  allowedChars TEXT,
  alwaysNewOtp BOOLEAN,
  appKeyProtection TEXT,
  forbidNames TEXT,
  forbiddenChars TEXT,
  lockLimit TEXT,
  lockLimitKeyExchange TEXT,
  lockLimitOverall TEXT,
  lockedOnCreation BOOLEAN,
  maxAccountLength INTEGER,
  maxConsecutiveFailures TEXT,
  maxFailCount INTEGER,
  maxKeyExchangeFailures TEXT,
  maxLength INTEGER,
  maxOverallFailures TEXT,
  maxPinLength INTEGER,
  maxTries INTEGER,
  minAccountLength INTEGER,
  minLength INTEGER,
  minNumDigits TEXT,
  minNumLowercase TEXT,
  minNumSpecialChar TEXT,
  minNumUppercase TEXT,
  minPinLength INTEGER,
  numericPin TEXT,
  orgId BIGINT,
  otpEmailRenewalWys TEXT,
  otpValidityMinutes INTEGER,
  otpValiditySeconds TEXT,
  passwordLength INTEGER,
  pinMaxAgeMinutes BIGINT,
  policyTypeId BIGINT,
  forgotPasswordAllowed BOOLEAN,
  allowedCharacters TEXT,
  minDigits INTEGER,
  minLowerCaseLetters INTEGER,
  minUpperCaseLetters INTEGER,
  numericOnly BOOLEAN,
  pinLength INTEGER
);

CREATE TABLE XaipCont (
  XaipContId BIGSERIAL PRIMARY KEY
);

CREATE TABLE XaipDataObj (
  XaipDataObjId BIGSERIAL PRIMARY KEY
);

CREATE TABLE XaipMetaDataCat (
  XaipMetaDataCatId BIGSERIAL PRIMARY KEY
);

CREATE TABLE ActiveSoftSign (
  ActiveSoftSignId BIGSERIAL PRIMARY KEY,
  signUnitId BIGINT,
  softSignUnitId BIGINT
);

CREATE TABLE CertServiceMgr (
  CertServiceMgrId BIGSERIAL PRIMARY KEY,
  active BOOLEAN,
  login TEXT,
  password TEXT,
  profileName TEXT,
  serviceUrl TEXT,
  signUnitId BIGINT,
  typeId BIGINT
);

CREATE TABLE EmailInbox (
  EmailInboxId BIGSERIAL PRIMARY KEY,
  address TEXT
);

CREATE TABLE RemSigProvAccnt (
  RemSigProvAccntId BIGSERIAL PRIMARY KEY,
  accountId BIGINT,
  identifierId TEXT,
  providerType INTEGER,
  username TEXT,
  identityState TEXT,
  identityStateSufficient BOOLEAN,
  minimumIdentityState TEXT,
  signingPossible BOOLEAN,
  validUntil TIMESTAMP,
  phoneNumber TEXT
);

CREATE TABLE RemoteSigProv (
  RemoteSigProvId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  active BOOLEAN,
  apiKey TEXT,
  apiUrl TEXT,
  clientCertificate BYTEA,
  clientId BIGINT,
  clientKey TEXT,
  clientSecret TEXT,
  displayName TEXT,
  dsaSignUrl TEXT,
  environment TEXT,
  httpBasicAuthPassword TEXT,
  httpBasicAuthPwd TEXT,
  httpBasicAuthUser TEXT,
  identificationUrl TEXT,
  identityVerificationType TEXT,
  identityVerificationTypeOther TEXT,
  loginPassword TEXT,
  loginUrl TEXT,
  loginUsername TEXT,
  partnerAccount TEXT,
  partnerAccountPassword TEXT,
  partnerAccountPwd TEXT,
  partnerRole TEXT,
  pendingUrl TEXT,
  providerId BIGINT,
  providersUrl TEXT,
  remSigProvTypeId BIGINT,
  serverCertificate BYTEA,
  serviceUrl TEXT,
  signUnitId BIGINT,
  signingKey TEXT,
  signmeApiUrl TEXT,
  signmeWebUrl TEXT,
  softSignUnit TEXT,
  type INTEGER,
  typeId BIGINT,
  username TEXT,
  verifyUrl TEXT,
  eidas BOOLEAN,
  qes BOOLEAN,
  realtime BOOLEAN,
  webflow BOOLEAN,
  advancedSigAllowed BOOLEAN,
  claimedIdentity TEXT,
  digSealSigAllowed BOOLEAN,
  getIdentProvidersUrl TEXT,
  identStatusUrl TEXT,
  oauthTokenUrl TEXT,
  prefIdentVerType TEXT,
  qualSigAllowed BOOLEAN,
  signUrl TEXT,
  simpleSigAllowed BOOLEAN,
  srsClientId TEXT,
  srsClientSecret TEXT,
  startIdentUrl TEXT,
  verifyEvidenceUrl TEXT
);

CREATE TABLE SoftSignUnit (
  SoftSignUnitId BIGSERIAL PRIMARY KEY,
  activationDate TIMESTAMP,
  active BOOLEAN,
  certificate BYTEA,
  certificateBytes BYTEA,
  holderName TEXT,
  orgId BIGINT,
  secSignIdId BIGINT,
  signUnitId BIGINT,
  ticketCreationTime TIMESTAMP,
  userIdId BIGINT,
  digitalSeal BOOLEAN,
  downloadTicket TEXT,
  sealOnly BOOLEAN
);

CREATE TABLE ActiveUser (
  ActiveUserId BIGSERIAL PRIMARY KEY,
  userIdId BIGINT,
  orgId BIGINT,
  statusChangeDate TIMESTAMP
);

CREATE TABLE AllSecSignIDUse (
  AllSecSignIDUseId BIGSERIAL PRIMARY KEY,
  emailAddress TEXT,
  userIdId BIGINT,
  userName TEXT,
  orgId BIGINT,
  userStatusTypeId BIGINT
);

CREATE TABLE ExtPersonData (
  ExtPersonDataId BIGSERIAL PRIMARY KEY,
  content TEXT,
  personDataTypeName TEXT,
  createdBy BIGINT,
  dateCreated TIMESTAMP
);

CREATE TABLE IdProfile (
  IdProfileId BIGSERIAL PRIMARY KEY,
  adObjectGUID TEXT,
  adObjectSid TEXT,
  address1 TEXT,
  address2 TEXT,
  attrAddition1 TEXT,
  attrAddition2 TEXT,
  birthCountry TEXT,
  birthDate TIMESTAMP,
  birthPlace TEXT,
  city TEXT,
  co TEXT,
  companyName TEXT,
  country TEXT,
  department TEXT,
  emailAddress TEXT,
  emailAddressVerifd BOOLEAN,
  extLdapDirId BIGINT,
  firstName TEXT,
  identityVerified BOOLEAN,
  landlineNr TEXT,
  landlineNrVerifd BOOLEAN,
  language TEXT,
  lastName TEXT,
  mailSalutation TEXT,
  middleName TEXT,
  mobilPhoneNr TEXT,
  mobilPhoneNrVerifd BOOLEAN,
  nobilityTitle TEXT,
  position TEXT,
  salutation TEXT,
  secSignId TEXT,
  state TEXT,
  title TEXT,
  userIdId BIGINT,
  userPrincipalName TEXT,
  zipCode TEXT,
  annotation BYTEA,
  iban TEXT,
  nationality TEXT
);

CREATE TABLE Person (
  PersonId BIGSERIAL PRIMARY KEY,
  birthDate TIMESTAMP,
  birthFamilyName TEXT,
  birthPlace TEXT,
  email TEXT,
  firstName TEXT,
  lastName TEXT,
  nationality TEXT,
  organizationName TEXT,
  organizationUnit TEXT,
  title TEXT
);

CREATE TABLE PersonDataType (
  PersonDataTypeId BIGSERIAL PRIMARY KEY,
  description TEXT,
  orgId BIGINT,
  createdBy BIGINT
);

CREATE TABLE SignUpItem (
  SignUpItemId BIGSERIAL PRIMARY KEY,
  columnAlias TEXT,
  columnName TEXT,
  immutable BOOLEAN,
  mandatoryColumn BOOLEAN,
  presetValue TEXT,
  columnIndex INTEGER,
  forUserName BOOLEAN,
  signUpConfId BIGINT
);

CREATE TABLE SmsProvConfig (
  SmsProvConfigId BIGSERIAL PRIMARY KEY,
  nexmoApiKey TEXT,
  nexmoReqSigSecret TEXT,
  orgId BIGINT,
  senderNameOrNmbr TEXT,
  webSmsAccessToken TEXT,
  dateChanged TIMESTAMP,
  webSmsMaxSmsPerMsg BIGINT
);

CREATE TABLE UserAgent (
  UserAgentId BIGSERIAL PRIMARY KEY
);

CREATE TABLE UserCertificate (
  UserCertificateId BIGSERIAL PRIMARY KEY,
  certificate BYTEA,
  certificateTypeId BIGINT,
  hashCertificate BYTEA,
  issuerCommonName TEXT,
  revocationDate TIMESTAMP,
  serialNumber TEXT,
  softSignUnitId BIGINT,
  subjectCommonName TEXT,
  userCertSourceId BIGINT,
  validNotAfter TIMESTAMP,
  validNotBefore TIMESTAMP,
  ocspCertIDIssuerId BIGINT
);

CREATE TABLE UserConfig (
  UserConfigId BIGSERIAL PRIMARY KEY,
  activateRestoratn BOOLEAN,
  blockOnMobDevices BOOLEAN,
  fakePwLoginActive BOOLEAN,
  initSecSignStatus INTEGER,
  oneMobDevicePerUsr BOOLEAN,
  orgId BIGINT,
  showClearerErrors BOOLEAN,
  trustDvcNeedForLgn BOOLEAN
);

CREATE TABLE UserCrtBelongsTo (
  UserCrtBelongsToId BIGSERIAL PRIMARY KEY,
  userIdId BIGINT,
  hashCertificate BIGINT,
  orgId BIGINT
);

CREATE TABLE UserGroup (
  UserGroupId BIGSERIAL PRIMARY KEY,
  name TEXT,
  description TEXT,
  orgId BIGINT,
  sortOrder TEXT
);

CREATE TABLE UserGroupAttribute (
  UserGroupAttributeId BIGSERIAL PRIMARY KEY,
  attributeValue TEXT,
  attributeName TEXT,
  userGroupID BIGINT
);

CREATE TABLE UserId (
  UserIdId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  personId BIGINT,
  userIdType INTEGER,
  userIdTypeId BIGINT
);

CREATE TABLE UserRole (
  UserRoleId BIGSERIAL PRIMARY KEY,
  userGroupId BIGINT,
  userIdId BIGINT
);

CREATE TABLE UserStatus (
  UserStatusId BIGSERIAL PRIMARY KEY,
  confirmedBy BIGINT,
  lastLoginDate TIMESTAMP,
  modifiedBy BIGINT,
  statusChangeDate TIMESTAMP,
  statusDescription TEXT,
  userIdId BIGINT,
  userStatusTypeId BIGINT
);

CREATE TABLE WrkflPfSgnrRmdr (
  portfolioId BIGINT,
  workflPfStepId BIGINT,
  lastReminderDate TIMESTAMP,
  reminderCount INTEGER,
  lastInformDate TIMESTAMP,
  informCount INTEGER,
  PRIMARY KEY (portfolioId, workflPfStepId)
);

CREATE TABLE WrkflSgnrPattern (
  WrkflSgnrPatternId BIGSERIAL PRIMARY KEY,
  shortName TEXT,
  dateCreated TIMESTAMP,
  createdBy BIGINT,
  orgId BIGINT,
  active BOOLEAN,
  workflowContextId BIGINT,
  wrkflContextIndex INTEGER,
  note TEXT,
  mustSetNote BOOLEAN,
  wflSignerType INTEGER,
  placeHolderExtern BOOLEAN,
  workflowActionId BIGINT,
  altWflActionName TEXT,
  wrkflStepAccessId BIGINT
);

