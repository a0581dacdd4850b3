-- Schema of the secpkidb database for PostgreSQL. Each entity has a table named after its class
-- with a column for each attribute; the key column is the class name followed by "Id" unless the
-- entity names another key. Unquoted names, so PostgreSQL folds them to lower case.

-- The version table that ConnectionPool probes on every connection it hands out again.
CREATE TABLE SecPKIDBVersion (
  SecPKIDBVersionId BIGSERIAL PRIMARY KEY,
  version TEXT
);

CREATE TABLE FidoSettings (
  FidoSettingsId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  regTimeout BIGINT,
  threadSleep BIGINT,
  nextUpdate TIMESTAMP,
  lastUpdate TIMESTAMP,
  metaDataToc BYTEA,
  userVerification TEXT,
  attConveyancePref TEXT,
  mdUpdateInterval BIGINT,
  allowEd25519 BOOLEAN,
  allowAttTypeNone BOOLEAN,
  allowAttTypeBasic BOOLEAN,
  allowAttTypeAttCa BOOLEAN,
  allowAttTypeSelf BOOLEAN,
  allowAttTypeAnnCa BOOLEAN,
  onlyDevicesWithMD BOOLEAN,
  onlyFidoCertified BOOLEAN
);

CREATE TABLE FidoAaguid (
  orgId BIGINT,
  aaguid TEXT
);

CREATE TABLE LdapClient (
  LdapClientId BIGSERIAL PRIMARY KEY,
  subschemaSubentry TEXT,
  namingContexts TEXT,
  supportedExtension TEXT,
  supportedFeatures TEXT,
  supportedControl TEXT,
  supportedSASLMechanisms TEXT,
  supportedLDAPVersion TEXT,
  altServer TEXT,
  defaultNamingContext TEXT,
  vendorName TEXT,
  vendorVersion TEXT,
  ibmdirectoryversion TEXT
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

CREATE TABLE OcspType (
  OcspTypeId BIGSERIAL PRIMARY KEY,
  description TEXT
);

CREATE TABLE SignDataType (
  SignDataTypeId BIGSERIAL PRIMARY KEY
);

CREATE TABLE SignatureType (
  SignatureTypeId BIGSERIAL PRIMARY KEY
);

CREATE TABLE CertProfAttrSel (
  CertProfAttrSelId BIGSERIAL PRIMARY KEY,
  certProfileId BIGINT,
  usrCrtNameAttrId BIGINT
);

CREATE TABLE CertProfile (
  CertProfileId BIGSERIAL PRIMARY KEY,
  active BOOLEAN,
  country TEXT,
  countryRule INTEGER,
  givenName TEXT,
  givenNameRule INTEGER,
  issuerType INTEGER,
  locality TEXT,
  localityRule INTEGER,
  organization TEXT,
  organizationRule INTEGER,
  organizationalUnit TEXT,
  organizationalUnitRule INTEGER,
  pinLetterId BIGINT,
  postalCode TEXT,
  postalCodeRule INTEGER,
  profileName TEXT,
  rsaKeyLength INTEGER,
  state TEXT,
  stateRule INTEGER,
  streetAddress TEXT,
  streetAddressRule INTEGER,
  surname TEXT,
  surnameRule INTEGER,
  title TEXT,
  titleRule INTEGER,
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
  winCaConfigName TEXT,
  allowForSmartcards BOOLEAN,
  allowForSoftkeys BOOLEAN,
  allowPrivKeyDownld BOOLEAN,
  autoRenew BOOLEAN,
  basicConstraintsCa BOOLEAN,
  csrUploadSel BIGINT,
  delPrivKeyOnDownld BOOLEAN,
  genRandomPwd BOOLEAN,
  ipAddrOk BOOLEAN,
  ipAddrOka BOOLEAN,
  lockUserIfCrtInval BOOLEAN,
  ocspNoCheck BOOLEAN,
  passwordSendModeId BIGINT,
  procedureNameMand BOOLEAN,
  revokeAtRenewal BOOLEAN,
  sendPrKeyDwnldLink BOOLEAN,
  signModeId BIGINT,
  subjCnMustBeSanToo BOOLEAN,
  subjFromUsername BOOLEAN,
  submitterEmailMand BOOLEAN,
  validNotBeforeEdit BOOLEAN,
  wildcardDnsDomOk BOOLEAN,
  wildcardDnsDomOka BOOLEAN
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
  warnCertHolder BOOLEAN,
  warnRegistAuth BOOLEAN,
  warnTime TIMESTAMP,
  certProfileId BIGINT,
  warnMinutes BIGINT
);

CREATE TABLE CrtProfExtKeyUsg (
  CrtProfExtKeyUsgId BIGSERIAL PRIMARY KEY,
  oid TEXT,
  certProfileId BIGINT
);

CREATE TABLE RegASmartCrdProf (
  RegASmartCrdProfId BIGSERIAL PRIMARY KEY,
  registrationAuthorityId BIGINT,
  smartcardProfileId BIGINT
);

CREATE TABLE RegAuthCrtProf (
  RegAuthCrtProfId BIGSERIAL PRIMARY KEY,
  registrationAuthorityId BIGINT,
  certProfileId BIGINT
);

CREATE TABLE RegAuthExtLdapDr (
  RegAuthExtLdapDrId BIGSERIAL PRIMARY KEY,
  extLdapDirId BIGINT,
  registrationAuthorityId BIGINT
);

CREATE TABLE RegAuthForUsrGrp (
  RegAuthForUsrGrpId BIGSERIAL PRIMARY KEY,
  registrationAuthorityId BIGINT,
  genericUserGroupId BIGINT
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
  orgId BIGINT,
  name TEXT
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

CREATE TABLE SmartcardActType (
  SmartcardActTypeId BIGSERIAL PRIMARY KEY,
  description TEXT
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

CREATE TABLE SmartcardUserCrt (
  SmartcardUserCrtId BIGSERIAL PRIMARY KEY,
  smartcardId BIGINT,
  hashCertificate BYTEA
);

CREATE TABLE CertOcspResp (
  CertOcspRespId BIGSERIAL PRIMARY KEY,
  serialNumber TEXT,
  issuerId BIGINT,
  issuerNameHash TEXT,
  issuerKeyHash TEXT,
  certificate BYTEA,
  ocspResp BYTEA,
  certTimestamp BYTEA,
  certTimestampTime TIMESTAMP,
  certTimestampSerial TEXT,
  certTimestampHashAlg TEXT,
  certTimestampTsaCert BYTEA,
  ocspTimestamp BYTEA,
  ocspTimestampTime TIMESTAMP,
  ocspTimestampSerial TEXT,
  ocspTimestampHashAlg TEXT,
  ocspTimestampTsaCert BYTEA
);

CREATE TABLE CryptoAlg (
  CryptoAlgId BIGSERIAL PRIMARY KEY,
  bitLength INTEGER,
  evidenceValueUntil TIMESTAMP,
  oid TEXT,
  toBeUsedUntil TIMESTAMP,
  toBeUsedUntilTrSrv TIMESTAMP
);

CREATE TABLE UsrCrtNameAttr (
  UsrCrtNameAttrId BIGSERIAL PRIMARY KEY,
  name TEXT,
  oid TEXT
);

CREATE TABLE FormInstance (
  FormInstanceId BIGSERIAL PRIMARY KEY,
  formId BIGINT,
  formValues TEXT
);

CREATE TABLE FormWorkflPfStep (
  FormWorkflPfStepId BIGSERIAL PRIMARY KEY,
  formInstanceId BIGINT,
  formId BIGINT,
  workflPfStepId BIGINT
);

CREATE TABLE FormWorkflowStep (
  FormWorkflowStepId BIGSERIAL PRIMARY KEY,
  formId BIGINT,
  workflowStepId BIGINT
);

CREATE TABLE EidConfig (
  EidConfigId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  serviceUrl TEXT,
  idpEntityId TEXT,
  signingKey TEXT,
  decryptionKey TEXT,
  metadata TEXT
);

CREATE TABLE ExtLdapAutoGroup (
  ExtLdapAutoGroupId BIGSERIAL PRIMARY KEY,
  extLdapDirId BIGINT,
  userGroupId BIGINT,
  orgId BIGINT
);

CREATE TABLE FidoCredential (
  FidoCredentialId BIGSERIAL PRIMARY KEY,
  secSignIdId BIGINT,
  secSignIdName TEXT,
  userIdentifier TEXT,
  rpId TEXT,
  challenge TEXT,
  requestOptions BYTEA,
  credentialIdB64 TEXT,
  authData BYTEA,
  signCount BIGINT,
  aaguid TEXT,
  attestationCertificate TEXT,
  attestationType TEXT,
  productName TEXT,
  conformanceTest BOOLEAN,
  finished BOOLEAN,
  created TIMESTAMP
);

CREATE TABLE GenGrpHierarchy (
  GenGrpHierarchyId BIGSERIAL PRIMARY KEY,
  grantingGroupId BIGINT,
  inheritingGroupId BIGINT
);

CREATE TABLE OidcAttrClient (
  OidcAttrClientId BIGSERIAL PRIMARY KEY,
  oidcClientId BIGINT,
  oidcTokenAttribId BIGINT
);

CREATE TABLE OidcAutoGroup (
  OidcAutoGroupId BIGSERIAL PRIMARY KEY,
  oidcIdentityProvId BIGINT,
  groupName TEXT,
  orgId BIGINT
);

CREATE TABLE OidcClient (
  OidcClientId BIGSERIAL PRIMARY KEY,
  clientId TEXT,
  secret TEXT,
  redirectUri TEXT,
  loginDescription TEXT,
  loginLogo BYTEA,
  tokenEndAuthUserId BIGINT,
  orgId BIGINT
);

CREATE TABLE OidcClientUsrGroup (
  OidcClientUsrGroupId BIGSERIAL PRIMARY KEY,
  oidcClientId BIGINT,
  userGroupId BIGINT
);

CREATE TABLE OidcIdentityProv (
  OidcIdentityProvId BIGSERIAL PRIMARY KEY,
  Name TEXT,
  displayName TEXT,
  identifier TEXT,
  url TEXT,
  issuerUrl TEXT,
  authorizationEndpoint TEXT,
  tokenEndpoint TEXT,
  clientId TEXT,
  clientSecret TEXT,
  redirectUri TEXT,
  scope TEXT,
  prompt TEXT,
  usernameClaim TEXT,
  urlAfterLogin TEXT,
  groupName TEXT,
  tenant TEXT,
  tenantId TEXT,
  autoOnboarding BOOLEAN,
  azure BOOLEAN,
  active BOOLEAN,
  orgId BIGINT
);

CREATE TABLE OidcTokenAttrib (
  OidcTokenAttribId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  name TEXT,
  extLdapDirId BIGINT,
  srcAttrName TEXT,
  srcPersonDataTypeId BIGINT,
  fixedAttrValue TEXT,
  fixed BOOLEAN,
  mbrSubgroups BOOLEAN
);

CREATE TABLE SamlAttrFrmtType (
  SamlAttrFrmtTypeId BIGSERIAL PRIMARY KEY,
  name TEXT
);

CREATE TABLE SamlAttrSrvProv (
  SamlAttrSrvProvId BIGSERIAL PRIMARY KEY,
  serviceProvId BIGINT,
  respAttribId BIGINT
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

-- IDs below 1000 are the basic known service providers, which SamlServiceProvResource keeps from deletion.
CREATE TABLE SamlServiceProv (
  SamlServiceProvId BIGINT GENERATED BY DEFAULT AS IDENTITY (START WITH 1000) PRIMARY KEY,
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
  allUsersAllowed BOOLEAN,
  LogoId BIGINT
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

CREATE TABLE SignUpInvite (
  SignUpInviteId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  email TEXT,
  otp TEXT,
  status BIGINT,
  userIdId BIGINT,
  signUpConfigId BIGINT,
  contingentId BIGINT,
  createdBy BIGINT,
  dateCreated TIMESTAMP,
  validUntil TIMESTAMP
);

CREATE TABLE AddressBookEntry (
  AddressBookEntryId BIGSERIAL PRIMARY KEY,
  reference TEXT,
  note TEXT,
  owner TEXT
);

CREATE TABLE DocHashSig (
  DocHashSigId BIGSERIAL PRIMARY KEY,
  documentId BIGINT,
  hashValue TEXT
);

CREATE TABLE DocStatusHstry (
  DocStatusHstryId BIGSERIAL PRIMARY KEY,
  objectId BIGINT,
  description TEXT,
  changeDate TIMESTAMP,
  reference TEXT,
  notice TEXT,
  oldStatusId BIGINT,
  oldFolderId BIGINT,
  statusId BIGINT,
  folderId BIGINT,
  role BIGINT
);

CREATE TABLE DocumentFlags (
  DocumentFlagsId BIGSERIAL PRIMARY KEY,
  sdeDocumentId BIGINT,
  read BOOLEAN,
  flagged BOOLEAN,
  deleted BOOLEAN
);

CREATE TABLE DraftReceiver (
  DraftReceiverId BIGSERIAL PRIMARY KEY,
  messageDraftId BIGINT,
  address TEXT,
  role INTEGER
);

CREATE TABLE Folder (
  FolderId BIGSERIAL PRIMARY KEY,
  parentId BIGINT,
  name TEXT,
  description TEXT,
  reference TEXT,
  creationDate TIMESTAMP,
  startDate BIGINT,
  endDate TIMESTAMP,
  status BIGINT,
  statusId BIGINT,
  trafficCount BIGINT
);

CREATE TABLE FolderAccess (
  FolderAccessId BIGSERIAL PRIMARY KEY,
  folderId BIGINT,
  userId BIGINT,
  externalUserId TEXT,
  sharedAccessId BIGINT,
  creationDate TIMESTAMP,
  readPermission BOOLEAN,
  addPermission BOOLEAN,
  changePermission BOOLEAN,
  removePermission BOOLEAN,
  propagatePermission BOOLEAN
);

CREATE TABLE FolderStatus (
  FolderStatusId BIGSERIAL PRIMARY KEY,
  name TEXT,
  statusDate TIMESTAMP
);

CREATE TABLE FolderStatusHstry (
  FolderStatusHstryId BIGSERIAL PRIMARY KEY,
  objectId BIGINT,
  description TEXT,
  changeDate TIMESTAMP,
  reference TEXT,
  notice TEXT,
  oldStatusId BIGINT,
  statusId INTEGER,
  ruleId BIGINT
);

CREATE TABLE MessageDraft (
  MessageDraftId BIGSERIAL PRIMARY KEY,
  text TEXT,
  binaryContent BYTEA,
  creationDate TIMESTAMP,
  encryptionKeyId BIGINT,
  description TEXT,
  owner TEXT
);

CREATE TABLE MessageFlags (
  MessageFlagsId BIGSERIAL PRIMARY KEY,
  sdeMessageId BIGINT,
  read BOOLEAN,
  flagged BOOLEAN,
  deleted BOOLEAN
);

CREATE TABLE MessageReceiver (
  MessageReceiverId BIGSERIAL PRIMARY KEY,
  sdeMessageId BIGINT,
  address TEXT
);

CREATE TABLE Note (
  NoteId BIGSERIAL PRIMARY KEY,
  sdeDocumentId BIGINT,
  folderId BIGINT,
  creationDate TIMESTAMP,
  timestamp BIGINT,
  length BIGINT,
  data BYTEA
);

CREATE TABLE PortalApiApp (
  PortalApiAppId BIGSERIAL PRIMARY KEY,
  applicationId TEXT
);

CREATE TABLE PortalOptions (
  PortalOptionsId BIGSERIAL PRIMARY KEY,
  secSignIdTitle TEXT,
  creationDate TIMESTAMP,
  archiveEnabled BOOLEAN,
  auditEnabled BOOLEAN,
  commentsEnabled BOOLEAN,
  deleteEnabled BOOLEAN,
  documentsEnabled BOOLEAN,
  downloadEnabled BOOLEAN,
  foldersEnabled BOOLEAN,
  invitationsEnabled BOOLEAN,
  notificationsEnabled BOOLEAN,
  publicFoldersEnabled BOOLEAN,
  searchEnabled BOOLEAN,
  sharingEnabled BOOLEAN,
  signingEnabled BOOLEAN,
  uploadEnabled BOOLEAN,
  versioningEnabled BOOLEAN
);

CREATE TABLE SdeDocument (
  SdeDocumentId BIGSERIAL PRIMARY KEY,
  folderId BIGINT,
  parentId BIGINT,
  name TEXT,
  description TEXT,
  reference TEXT,
  note TEXT,
  size BIGINT,
  creationDate TIMESTAMP,
  startDate TIMESTAMP,
  statusId BIGINT,
  trafficCount BIGINT,
  priority INTEGER
);

CREATE TABLE SdeMessage (
  SdeMessageId BIGSERIAL PRIMARY KEY,
  folderId BIGINT,
  text TEXT,
  binaryContent BYTEA,
  contentId BIGINT,
  format INTEGER,
  localMessage BOOLEAN,
  creationDate TIMESTAMP,
  startDate TIMESTAMP,
  statusId BIGINT,
  description TEXT
);

CREATE TABLE SharedAccess (
  SharedAccessId BIGSERIAL PRIMARY KEY,
  shareReference TEXT,
  creationDate TIMESTAMP,
  documentId BIGINT,
  messageId BIGINT,
  folderId BIGINT,
  readPermission BOOLEAN,
  exportPermission BOOLEAN,
  removePermission BOOLEAN,
  propagatePermission BOOLEAN,
  validFrom INTEGER,
  validUntil INTEGER,
  description TEXT,
  secret BYTEA,
  internalNote TEXT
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
  maxConsecutiveFailures INTEGER,
  maxFailCount INTEGER,
  maxKeyExchangeFailures INTEGER,
  maxLength INTEGER,
  maxOverallFailures INTEGER,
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
  softSignUnitId BIGINT,
  orgId BIGINT
);

CREATE TABLE AutoGenCertCond (
  AutoGenCertCondId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  certProfileId BIGINT,
  eMailDomain TEXT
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

CREATE TABLE CertificateConf (
  CertificateConfId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  userId BIGINT,
  creationDate TIMESTAMP,
  orgShortNameLTA TEXT
);

CREATE TABLE EmailInbox (
  EmailInboxId BIGSERIAL PRIMARY KEY,
  address TEXT
);

CREATE TABLE IdentVerifyHstry (
  IdentVerifyHstryId BIGSERIAL PRIMARY KEY,
  identificationId BIGINT,
  identificationType TEXT,
  ipAddress TEXT,
  startDate TIMESTAMP,
  userAgent TEXT,
  validUntil TIMESTAMP,
  providerType INTEGER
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

CREATE TABLE RemSigProvType (
  RemSigProvTypeId BIGSERIAL PRIMARY KEY,
  name TEXT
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
  sealOnly BOOLEAN,
  privateKey BYTEA
);

CREATE TABLE TimestampQuota (
  TimestampQuotaId BIGSERIAL PRIMARY KEY,
  ownerId BIGINT,
  remainingQuota BIGINT,
  validUntil TIMESTAMP
);

CREATE TABLE TrustedCAAccess (
  TrustedCAAccessId BIGSERIAL PRIMARY KEY,
  trustedCaId BIGINT,
  orgId BIGINT
);

CREATE TABLE SamlSpAuthMethod (
  SamlSpAuthMethodId BIGSERIAL PRIMARY KEY,
  serviceProvId BIGINT,
  authMethodId BIGINT
);

CREATE TABLE ExtPersonData (
  ExtPersonDataId BIGSERIAL PRIMARY KEY,
  content TEXT,
  personDataTypeName TEXT,
  createdBy BIGINT,
  dateCreated TIMESTAMP,
  userIdId BIGINT,
  personDataTypeId BIGINT
);

CREATE TABLE ExternalUser (
  ExternalUserId BIGSERIAL PRIMARY KEY,
  companyName TEXT,
  emailAddress TEXT,
  firstName TEXT,
  lastName TEXT,
  mobilePhoneNr TEXT,
  userId BIGINT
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

CREATE TABLE PersonDataChoice (
  PersonDataChoiceId BIGSERIAL PRIMARY KEY,
  description TEXT,
  personDataTypeId BIGINT
);

CREATE TABLE SignUpConf (
  SignUpConfId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  twoStepSignUp BOOLEAN,
  userGroupIDs TEXT,
  loginTypeIds TEXT,
  inviteDuration BIGINT,
  modifiedBy BIGINT,
  pubSignUpPage BOOLEAN,
  enableIdReuse BOOLEAN,
  enableDiffMail BOOLEAN,
  eIdIdentActive BOOLEAN,
  languageCode TEXT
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

CREATE TABLE SoftKeyCACert (
  SoftKeyCACertId BIGSERIAL PRIMARY KEY,
  softSignUnitId BIGINT,
  hashCertificate TEXT
);

CREATE TABLE UserAgent (
  UserAgentId BIGSERIAL PRIMARY KEY
);

CREATE TABLE UserCertExpWrn (
  UserCertExpWrnId BIGSERIAL PRIMARY KEY,
  hashCertificate TEXT,
  crtProfExpiryWrnId BIGINT,
  sentDate TIMESTAMP
);

CREATE TABLE UserCertSource (
  UserCertSourceId BIGSERIAL PRIMARY KEY,
  description TEXT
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

CREATE TABLE UserContingent (
  UserContingentId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  dateCreated TIMESTAMP,
  createdBy BIGINT,
  simpleSig BIGINT,
  advancedSig BIGINT,
  advancedSeal BIGINT,
  qualifiedSealId BIGINT,
  qualifiedSig BIGINT,
  qualifiedSeal BIGINT,
  simpleRmtSig BIGINT,
  advancedRmtSig BIGINT,
  qualifiedRmtSig BIGINT,
  qualifiedRmtSeal BIGINT,
  identification BIGINT,
  admin BIGINT,
  confirmRequired BOOLEAN,
  invitecode TEXT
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
  sortOrder TEXT,
  UNIQUE (orgId, name)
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

CREATE TABLE UserIdOtp (
  UserIdOtpId BIGSERIAL PRIMARY KEY,
  userIdId BIGINT,
  usecase BIGINT,
  otp TEXT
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

-- the active users (status type 1) with the date they became active
CREATE VIEW ActiveUser AS SELECT s.UserStatusId AS ActiveUserId, s.userIdId, u.orgId, s.statusChangeDate
  FROM UserStatus s JOIN UserId u ON u.UserIdId = s.userIdId WHERE s.userStatusTypeId = 1;

-- every SecSign ID with its user's e-mail address and status
CREATE VIEW AllSecSignIDUse AS SELECT s.SecSignIDId AS AllSecSignIDUseId, p.emailAddress, s.UserIdId, s.UserName, s.orgId, st.userStatusTypeId
  FROM SecSignID s LEFT JOIN IdProfile p ON p.userIdId = s.UserIdId LEFT JOIN UserStatus st ON st.userIdId = s.UserIdId;

CREATE TABLE UsrCntngntAssign (
  UsrCntngntAssignId BIGSERIAL PRIMARY KEY,
  userIdID BIGINT,
  userContingentId BIGINT,
  confirmed BOOLEAN
);

CREATE TABLE UsrCntngntHistry (
  UsrCntngntHistryId BIGSERIAL PRIMARY KEY,
  userContingentId BIGINT,
  dateCreated TIMESTAMP,
  userIdID BIGINT,
  username TEXT,
  simpleSig BIGINT,
  advancedSig BIGINT,
  advancedSeal BIGINT,
  qualifiedSealId BIGINT,
  qualifiedSig BIGINT,
  qualifiedSeal BIGINT,
  simpleRmtSig BIGINT,
  advancedRmtSig BIGINT,
  qualifiedRmtSig BIGINT,
  qualifiedRmtSeal BIGINT,
  identification BIGINT
);

CREATE TABLE FormHistory (
  FormHistoryId BIGSERIAL PRIMARY KEY,
  fieldName TEXT,
  formId BIGINT,
  typeId BIGINT
);

CREATE TABLE PflDwnldHistory (
  PflDwnldHistoryId BIGSERIAL PRIMARY KEY,
  apiKey TEXT,
  downloadDate TIMESTAMP,
  entryTypeId BIGINT,
  fileName TEXT,
  signerId BIGINT,
  userId BIGINT,
  portfolioId BIGINT
);

CREATE TABLE UserGroupIpRange (
  UserGroupIpRangeId BIGSERIAL PRIMARY KEY,
  userGroupId BIGINT,
  ipRange TEXT
);

CREATE TABLE WflActionOption (
  WflActionOptionId BIGSERIAL PRIMARY KEY,
  actionTypeId BIGINT,
  sigApprovalId BIGINT,
  workflowActionId BIGINT
);

CREATE TABLE WflContextGrps (
  WflContextGrpsId BIGSERIAL PRIMARY KEY,
  genericUserGroupId BIGINT,
  workflowContextId BIGINT
);

CREATE TABLE WflDocSigAnnot (
  WflDocSigAnnotId BIGSERIAL PRIMARY KEY,
  annotationXml TEXT,
  comment TEXT,
  required BOOLEAN,
  sigAnnotation TEXT,
  signerIndex TEXT,
  stepId BIGINT,
  templateDocId BIGINT
);

CREATE TABLE WflEmailHistory (
  WflEmailHistoryId BIGSERIAL PRIMARY KEY,
  entryTypeId BIGINT,
  status TEXT,
  emailAddress TEXT,
  portfolioId BIGINT,
  recipientId BIGINT,
  sendDate TIMESTAMP,
  stepId BIGINT,
  subject TEXT,
  notificationType TEXT,
  documentId BIGINT,
  documentName TEXT
);

CREATE TABLE WflMetaDataType (
  WflMetaDataTypeId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  creationDate TIMESTAMP,
  dataType INTEGER,
  enabled BOOLEAN,
  forFiling BOOLEAN,
  forLocation BOOLEAN,
  forSigning BOOLEAN,
  locationId BIGINT,
  shortName TEXT,
  sortOrder INTEGER
);

CREATE TABLE WflPfSgnrChange (
  WflPfSgnrChangeId BIGSERIAL PRIMARY KEY,
  groupId BIGINT,
  roleId BIGINT,
  signerName TEXT,
  signerTypeId BIGINT,
  userIdId BIGINT
);

CREATE TABLE WflPresetGrps (
  WflPresetGrpsId BIGSERIAL PRIMARY KEY,
  userGroupId BIGINT,
  presetId BIGINT
);

CREATE TABLE WflProcureGrps (
  WflProcureGrpsId BIGSERIAL PRIMARY KEY,
  genericUserGroupId BIGINT,
  procurationType BIGINT,
  wflProcurePttrnId BIGINT
);

CREATE TABLE WflProcurePttrn (
  WflProcurePttrnId BIGSERIAL PRIMARY KEY,
  displayName TEXT,
  orgId BIGINT,
  shortName TEXT,
  procurePttrnIndex BIGINT
);

CREATE TABLE WorkflAccess (
  WorkflAccessId BIGSERIAL PRIMARY KEY,
  workflowId BIGINT
);

CREATE TABLE WorkflActionType (
  WorkflActionTypeId BIGSERIAL PRIMARY KEY,
  typeCode INTEGER
);

CREATE TABLE WorkflAdmin (
  WorkflAdminId BIGSERIAL PRIMARY KEY,
  workflowId BIGINT
);

CREATE TABLE WorkflApproval (
  WorkflApprovalId BIGSERIAL PRIMARY KEY,
  approvalType INTEGER
);

CREATE TABLE WorkflClosure (
  WorkflClosureId BIGSERIAL PRIMARY KEY,
  workflowId BIGINT
);

CREATE TABLE WorkflDocAccess (
  WorkflDocAccessId BIGSERIAL PRIMARY KEY,
  stepId BIGINT,
  signable BOOLEAN,
  visible BOOLEAN,
  docTmpltId BIGINT
);

CREATE TABLE WorkflDocHistory (
  WorkflDocHistoryId BIGSERIAL PRIMARY KEY,
  docPatternId BIGINT,
  documentHash TEXT,
  documentId BIGINT,
  documentName TEXT,
  documentStatus TEXT,
  externalId BIGINT,
  initialed BOOLEAN,
  signatureFormat TEXT,
  signatureHash TEXT,
  signatureLevel TEXT,
  signed BOOLEAN
);

CREATE TABLE WorkflDocPattern (
  WorkflDocPatternId BIGSERIAL PRIMARY KEY,
  allowInitial BOOLEAN,
  allowSignature BOOLEAN,
  name TEXT,
  externalAccessAllowed BOOLEAN,
  externalSignable BOOLEAN,
  externalVisible BOOLEAN,
  signable BOOLEAN,
  visible BOOLEAN
);

CREATE TABLE WorkflDocTmplt (
  WorkflDocTmpltId BIGSERIAL PRIMARY KEY,
  content BYTEA,
  docPatternId BIGINT,
  documentId BIGINT,
  fileName TEXT,
  formDefinition TEXT,
  formId BIGINT,
  mimeType TEXT,
  storagePath TEXT,
  signed BOOLEAN,
  used BOOLEAN,
  workflowId BIGINT
);

CREATE TABLE WorkflDocument (
  WorkflDocumentId BIGSERIAL PRIMARY KEY,
  docPatternId BIGINT,
  docStoredFileName TEXT,
  document BYTEA,
  fileName TEXT,
  formInstanceId BIGINT,
  portfolioId BIGINT,
  sigStoredFileName TEXT,
  signature BYTEA,
  valid BOOLEAN,
  version BIGINT,
  active BOOLEAN,
  creationDate TIMESTAMP,
  creatorId BIGINT,
  deleted BOOLEAN,
  description TEXT,
  docTypeId BIGINT,
  documentSize BIGINT,
  mimeType TEXT,
  modificationDate TIMESTAMP,
  originalContent BYTEA,
  originalStorageFile TEXT,
  progStepId BIGINT,
  required BOOLEAN,
  revStoredFileName TEXT,
  revision BYTEA,
  signatureDate TIMESTAMP,
  signatureSize BIGINT,
  signed BOOLEAN,
  workflowDocIndex INTEGER,
  originalFileName TEXT,
  signable BOOLEAN,
  signatureName TEXT,
  autoSealAnnotation TEXT
);

CREATE TABLE WorkflNotesHistory (
  WorkflNotesHistoryId BIGSERIAL PRIMARY KEY,
  notes TEXT
);

CREATE TABLE WorkflPfApproval (
  WorkflPfApprovalId BIGSERIAL PRIMARY KEY,
  portfolioId BIGINT
);

CREATE TABLE WorkflPfClosure (
  WorkflPfClosureId BIGSERIAL PRIMARY KEY,
  addDocuments BOOLEAN,
  addProtocol BOOLEAN,
  addSignatures BOOLEAN,
  addVerificationReport BOOLEAN,
  emailAddress TEXT,
  subject TEXT,
  deleted BOOLEAN,
  forPerson BOOLEAN,
  portfolioId BIGINT
);

CREATE TABLE WorkflPfDocAccess (
  WorkflPfDocAccessId BIGSERIAL PRIMARY KEY,
  visible BOOLEAN,
  workflDocumentId BIGINT,
  signable BOOLEAN,
  portfolioId BIGINT,
  read BOOLEAN,
  stepId BIGINT,
  write BOOLEAN
);

CREATE TABLE WorkflPfDocChLog (
  WorkflPfDocChLogId BIGSERIAL PRIMARY KEY
);

CREATE TABLE WorkflPfDocCheck (
  WorkflPfDocCheckId BIGSERIAL PRIMARY KEY,
  confirmations TEXT,
  documentId BIGINT
);

CREATE TABLE WorkflPfManager (
  WorkflPfManagerId BIGSERIAL PRIMARY KEY,
  userIdId BIGINT,
  portfolioId BIGINT,
  userGroupId BIGINT,
  externalGroupId BIGINT
);

CREATE TABLE WorkflPfMessage (
  WorkflPfMessageId BIGSERIAL PRIMARY KEY,
  portfolioId BIGINT,
  stepId BIGINT,
  text TEXT
);

CREATE TABLE WorkflPfMetaData (
  WorkflPfMetaDataId BIGSERIAL PRIMARY KEY,
  wflMetaDataTypeId BIGINT,
  portfolioId BIGINT,
  name TEXT,
  value TEXT,
  orgId BIGINT
);

CREATE TABLE WorkflPfObserver (
  WorkflPfObserverId BIGSERIAL PRIMARY KEY,
  userIdId BIGINT,
  portfolioId BIGINT,
  userGroupId BIGINT,
  externalGroupId BIGINT
);

CREATE TABLE WorkflPfUpldDoc (
  WorkflPfUpldDocId BIGSERIAL PRIMARY KEY,
  index BIGINT,
  name TEXT,
  required BOOLEAN
);

CREATE TABLE WorkflProtConf (
  WorkflProtConfId BIGSERIAL PRIMARY KEY,
  languageId INTEGER,
  orgId BIGINT,
  maskEmailAddress INTEGER,
  maskTelefonNumber INTEGER,
  modifiedDate TIMESTAMP,
  addIpAddress BOOLEAN,
  addBrowserUserAgent BOOLEAN,
  addTelefonNumber BOOLEAN,
  addEmailAddress BOOLEAN,
  addFullName BOOLEAN,
  addLtaInfo BOOLEAN,
  addLoginInfo BOOLEAN,
  addAuthInfo BOOLEAN,
  addSigApprovalInfo BOOLEAN,
  addWorkflowActionInfo BOOLEAN,
  addPrtfMetadata BOOLEAN,
  addEmailHistory BOOLEAN,
  addDownloadHistory BOOLEAN,
  addAcademicTitle BOOLEAN,
  addDateOfBirth BOOLEAN,
  addPlaceOfBirth BOOLEAN,
  modifiedBy BIGINT
);

CREATE TABLE WorkflRevsnDoc (
  WorkflRevsnDocId BIGSERIAL PRIMARY KEY,
  documentName TEXT,
  signatureName TEXT,
  workflDocumentId BIGINT,
  comment TEXT,
  created TIMESTAMP,
  documentContent BYTEA,
  documentSize BIGINT,
  isEditable BOOLEAN,
  isProtocol BOOLEAN,
  isSignature BOOLEAN,
  mimeType TEXT,
  signatureContent BYTEA,
  signatureSize BIGINT,
  signerId BIGINT,
  title TEXT,
  transactionId TEXT,
  workflPortfolioId BIGINT,
  docStoredFileName TEXT,
  sigStoredFileName TEXT,
  workflowDocIndex INTEGER
);

CREATE TABLE WorkflSignerType (
  WorkflSignerTypeId BIGSERIAL PRIMARY KEY
);

CREATE TABLE WorkflowAction (
  WorkflowActionId BIGSERIAL PRIMARY KEY
);

CREATE TABLE WorkflowManager (
  WorkflowManagerId BIGSERIAL PRIMARY KEY,
  workflowId BIGINT,
  userIdId BIGINT,
  userGroupId BIGINT,
  externalGroupId BIGINT
);

CREATE TABLE WorkflowObserver (
  WorkflowObserverId BIGSERIAL PRIMARY KEY,
  workflowId BIGINT,
  userIdId BIGINT,
  userGroupId BIGINT,
  externalGroupId BIGINT
);

CREATE TABLE WorkflowSettings (
  WorkflowSettingsId BIGSERIAL PRIMARY KEY,
  name TEXT,
  value TEXT,
  changeDate TIMESTAMP,
  orgId BIGINT,
  changedBy BIGINT
);

CREATE TABLE WorkflowStep (
  WorkflowStepId BIGSERIAL PRIMARY KEY,
  actionId BIGINT,
  actionOptionId BIGINT,
  approverTypeId BIGINT,
  workflowId BIGINT,
  workflowIndex INTEGER
);

CREATE TABLE WrflPfStepChange (
  WrflPfStepChangeId BIGSERIAL PRIMARY KEY,
  docSignerType TEXT,
  stepTypeId BIGINT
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

-- The portal: tables its stores read and write with their own SQL
CREATE TABLE DocStatus (
  DocStatusId BIGSERIAL PRIMARY KEY
);

CREATE TABLE DraftDocument (
  DraftDocumentId BIGSERIAL PRIMARY KEY
);

CREATE TABLE EncrDocReceiver (
  EncrDocReceiverId BIGSERIAL PRIMARY KEY
);

CREATE TABLE FolderFlags (
  FolderFlagsId BIGSERIAL PRIMARY KEY,
  folderId BIGINT,
  deleted BOOLEAN
);

CREATE TABLE HttpReferrer (
  HttpReferrerId BIGSERIAL PRIMARY KEY
);

CREATE TABLE LastPortalLogin (
  LastPortalLoginId BIGSERIAL PRIMARY KEY
);

CREATE TABLE NoteFlags (
  NoteFlagsId BIGSERIAL PRIMARY KEY
);

CREATE TABLE PortalLogin (
  PortalLoginId BIGSERIAL PRIMARY KEY
);

CREATE TABLE SecSignIdGroup (
  SecSignIdGroupId BIGSERIAL PRIMARY KEY
);

CREATE TABLE SecSnIdGroupMbr (
  SecSnIdGroupMbrId BIGSERIAL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS WorkflPfApprovalStep (
  WorkflPfApprovalStepId BIGSERIAL PRIMARY KEY,
  portfolioId BIGINT
);

CREATE TABLE IF NOT EXISTS Org (
  OrgId BIGSERIAL PRIMARY KEY,
  shortName TEXT UNIQUE,
  name TEXT,
  ltaConnectionId TEXT
);

CREATE TABLE IF NOT EXISTS DataProcess (
  DataProcessId BIGSERIAL PRIMARY KEY,
  processName TEXT UNIQUE,
  parentId BIGINT,
  description TEXT
);

CREATE TABLE IF NOT EXISTS Language (
  LanguageId BIGSERIAL PRIMARY KEY,
  code TEXT,
  englishName TEXT,
  germanName TEXT
);

CREATE TABLE IF NOT EXISTS Text (
  TextId BIGSERIAL PRIMARY KEY,
  dateCreated TIMESTAMP
);

CREATE TABLE IF NOT EXISTS SecTranslation (
  SecTranslationId BIGSERIAL PRIMARY KEY,
  textId BIGINT,
  languageId BIGINT,
  translation TEXT
);

CREATE TABLE IF NOT EXISTS ExtLdapDir (
  ExtLdapDirId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  active BOOLEAN,
  birthCountryAttributeName TEXT,
  birthPlaceAttributeName TEXT,
  coAttributeName TEXT,
  companyAttributeName TEXT,
  countryAttributeName TEXT,
  departmentAttributeName TEXT,
  givenNameAttributeName TEXT,
  groupNameAttributeName TEXT,
  groupObjectClassName TEXT,
  languageAttributeName TEXT,
  localityAttributeName TEXT,
  logonAttribute TEXT,
  mailAttributeName TEXT,
  memberAttributeName TEXT,
  memberOfAttributeName TEXT,
  middleNameAttributeName TEXT,
  mobileAttributeName TEXT,
  nationalityAttributeName TEXT,
  objectGuidAttributeName TEXT,
  objectSidAttributeName TEXT,
  organizationalUnitObjectClassName TEXT,
  ouAttributeName TEXT,
  personObjectClassName TEXT,
  phoneAttributeName TEXT,
  postalCodeAttributeName TEXT,
  serverUrl TEXT,
  stateAttributeName TEXT,
  streetAddressAttributeName TEXT,
  surnameAttributeName TEXT,
  titleAttributeName TEXT,
  urlAfterLogin TEXT,
  userAccountAttributeName TEXT,
  userNameAttribute TEXT,
  userObjectClassName TEXT,
  userPrincipalNameAttributeName TEXT,
  groupDnFilters TEXT,
  objectClassNames TEXT,
  ouDnFilters TEXT,
  userDnFilters TEXT,
  nestedGroupsDepth INTEGER,
  samAccountNameOnly BOOLEAN,
  passwordPolicy BOOLEAN,
  allowedDomainIds TEXT,
  useCases TEXT,
  checkUserGroupUseCases TEXT,
  name TEXT,
  adminAccount TEXT,
  adminPassword TEXT,
  userBaseDn TEXT,
  groupBaseDn TEXT,
  usernamePattern TEXT
);

CREATE TABLE IF NOT EXISTS WorkflPortfolio (
  WorkflPortfolioId BIGSERIAL PRIMARY KEY,
  dateModified TIMESTAMP,
  starterUserId BIGINT,
  authorSub TEXT,
  authorUserIdId BIGINT,
  currentStepId BIGINT,
  dateEnded TIMESTAMP,
  dateStarted TIMESTAMP,
  directSignature BOOLEAN,
  externalReference TEXT,
  groupId BIGINT,
  informAllOnFinish BOOLEAN,
  initiatorId BIGINT,
  lockedByUserId BIGINT,
  maxNumOfDocs INTEGER,
  minNumOfDocs INTEGER,
  modifierUserIdId BIGINT,
  note TEXT,
  orgId BIGINT,
  portfolioState INTEGER,
  portfolioType INTEGER,
  skipReminder BOOLEAN,
  statusId INTEGER,
  tan TEXT,
  transactionId TEXT,
  workflowConfId BIGINT,
  workflowContextId BIGINT,
  workflowId BIGINT,
  workflowRef BIGINT,
  preset BOOLEAN,
  informPreviousSignersOnly BOOLEAN,
  pdfOnly BOOLEAN,
  workflow BOOLEAN,
  contextId BIGINT,
  contextName TEXT,
  department TEXT,
  emailGroupId BIGINT,
  entityName TEXT,
  informStarterAtEnd BOOLEAN,
  mandatorId BIGINT,
  ordered BOOLEAN,
  presetId BIGINT,
  presetName TEXT,
  sealDocsAtEnd BOOLEAN,
  sealProtocolAtEnd BOOLEAN,
  starterName TEXT,
  presetSettings TEXT,
  sigPosBySigner BOOLEAN,
  signersWithoutStep BOOLEAN,
  protocolProperties TEXT,
  name TEXT,
  dateCreated TIMESTAMP,
  noteEditable BOOLEAN,
  departmentEditable BOOLEAN
);

CREATE TABLE IF NOT EXISTS WorkflPfStep (
  WorkflPfStepId BIGSERIAL PRIMARY KEY,
  accessType BIGINT,
  actionOptionId BIGINT,
  completed BOOLEAN,
  note TEXT,
  portfolioId BIGINT,
  sigMethod TEXT,
  approverTypeId BIGINT,
  uploadNote TEXT,
  welcomeNote TEXT,
  workflowIndex INTEGER
);

CREATE TABLE IF NOT EXISTS Workflow (
  WorkflowId BIGSERIAL PRIMARY KEY,
  workflowContextId BIGINT,
  emailGroupId BIGINT,
  informStarterAtEnd BOOLEAN,
  maxNumOfDocs INTEGER,
  minNumOfDocs INTEGER,
  note TEXT,
  orgId BIGINT,
  presetId BIGINT,
  sealDocsAtEnd BOOLEAN,
  sealProtocolAtEnd BOOLEAN,
  sigPosBySigner BOOLEAN,
  deletable BOOLEAN,
  ordered BOOLEAN,
  pdfOnly BOOLEAN,
  temporary BOOLEAN,
  allowAddingApprovers BOOLEAN,
  creatorUserId BIGINT,
  deleted BOOLEAN DEFAULT FALSE, -- a new template is not deleted: its lists and the search by name ask for deleted = false
  disabled BOOLEAN,
  emailInboxId BIGINT,
  finished BOOLEAN,
  forceCertifiedDocuments BOOLEAN,
  forceCertifiedPortfolios BOOLEAN,
  isDefault BOOLEAN,
  isFormDefault BOOLEAN,
  isPortfolioTemplate BOOLEAN,
  isSequential BOOLEAN,
  maxApprovers BIGINT,
  modified TIMESTAMP,
  ownerId BIGINT,
  personal BOOLEAN,
  showRoutedTo BOOLEAN,
  wrkflContextIndex BIGINT,
  started BOOLEAN,
  template BOOLEAN,
  validFrom TIMESTAMP,
  modifiedBy BIGINT,
  name TEXT,
  shortName TEXT
);

CREATE TABLE IF NOT EXISTS ProcessAccess (
  ProcessAccessId BIGSERIAL PRIMARY KEY,
  userGroupId BIGINT,
  dataProcessId BIGINT,
  includeChildren BOOLEAN
);

-- the grants of the org's user groups as the directory services read them: a group's key is its user group ID
CREATE OR REPLACE VIEW OrgProcessAccess AS
  SELECT p.ProcessAccessId AS OrgProcessAccessId, g.orgId, p.userGroupId AS genUserGroupId, p.dataProcessId
  FROM ProcessAccess p JOIN UserGroup g ON g.UserGroupId = p.userGroupId;

CREATE TABLE IF NOT EXISTS SecSignReqQueueE (
  SecSignReqQueueEId BIGSERIAL PRIMARY KEY,
  type BIGINT,
  dateCreated TIMESTAMP,
  queueFilter INTEGER
);

CREATE TABLE IF NOT EXISTS GenericUserGroup (
  GenericUserGroupId BIGSERIAL PRIMARY KEY,
  typeId BIGINT,
  referenceId BIGINT,
  groupName TEXT,
  orgId BIGINT,
  userId BIGINT
);

CREATE TABLE IF NOT EXISTS ExtUserGroup (
  ExtUserGroupId BIGSERIAL PRIMARY KEY,
  name TEXT,
  externalGroupId TEXT,
  referenceId BIGINT,
  serviceType BIGINT,
  orgId BIGINT,
  sortOrder TEXT
);

CREATE TABLE IF NOT EXISTS Email (
  EmailId BIGSERIAL PRIMARY KEY,
  emailInboxId BIGINT,
  sender TEXT,
  subject TEXT,
  status INTEGER,
  processed BOOLEAN,
  mode INTEGER,
  signConditionId BIGINT,
  encryptConditionId BIGINT,
  header BYTEA,
  body BYTEA
);

CREATE TABLE IF NOT EXISTS EmailRecipient (
  EmailRecipientId BIGSERIAL PRIMARY KEY,
  emailId BIGINT,
  address TEXT
);

CREATE TABLE IF NOT EXISTS EmailPart (
  EmailPartId BIGSERIAL PRIMARY KEY,
  emailId BIGINT,
  fileName TEXT,
  content BYTEA
);

CREATE TABLE IF NOT EXISTS EmailSignCondition (
  EmailConditionId BIGSERIAL PRIMARY KEY,
  condition TEXT,
  userId BIGINT,
  mode INTEGER
);

CREATE TABLE IF NOT EXISTS EmailEncryptCondition (
  EmailConditionId BIGSERIAL PRIMARY KEY,
  condition TEXT,
  userId BIGINT,
  mode INTEGER
);

-- Workflow signers, contexts, presets, configuration and history.
CREATE TABLE IF NOT EXISTS WorkflStepSigner (
  WorkflStepSignerId BIGSERIAL PRIMARY KEY,
  workflowStepId BIGINT,
  wrkflContextIndex INTEGER,
  signerType INTEGER,
  signerName TEXT,
  userId TEXT,
  userIdId BIGINT,
  userGroupId BIGINT,
  extUserName TEXT,
  extUserGroup TEXT,
  external BOOLEAN,
  placeholder BOOLEAN,
  delegated BOOLEAN,
  needsInvitation BOOLEAN,
  email TEXT,
  salutation TEXT,
  title TEXT,
  firstName TEXT,
  lastName TEXT,
  mobileNumber TEXT,
  secSignId TEXT
);

CREATE TABLE IF NOT EXISTS WflPfStepSigner (
  WflPfStepSignerId BIGSERIAL PRIMARY KEY,
  workflowStepId BIGINT,
  wrkflContextIndex INTEGER,
  signerType INTEGER,
  signerName TEXT,
  userId TEXT,
  userIdId BIGINT,
  userGroupId BIGINT,
  extUserName TEXT,
  extUserGroup TEXT,
  external BOOLEAN,
  placeholder BOOLEAN,
  delegated BOOLEAN,
  needsInvitation BOOLEAN,
  email TEXT,
  salutation TEXT,
  title TEXT,
  firstName TEXT,
  lastName TEXT,
  mobileNumber TEXT,
  secSignId TEXT,
  portfolioId BIGINT,
  portfolioStepId BIGINT,
  wrkflSgnrPatternId BIGINT,
  procurationPatternId BIGINT,
  placeholderId BIGINT,
  genericUserGroupId BIGINT,
  externalGroupId BIGINT,
  active BOOLEAN,
  primarySigner BOOLEAN,
  informSignerAtEnd BOOLEAN,
  sendDocuments BOOLEAN,
  sessionKey TEXT,
  additionalEmail TEXT,
  externalEmail TEXT,
  inviteEmail TEXT,
  secSignIdName TEXT,
  signerIdentifier TEXT
);

CREATE TABLE IF NOT EXISTS WflPfDocSigAnnot (
  WflPfDocSigAnnotId BIGSERIAL PRIMARY KEY,
  portfolioId BIGINT,
  portfolioStepId BIGINT,
  workflDocumentId BIGINT,
  annotationXml TEXT,
  comment TEXT,
  required BOOLEAN,
  sigAnnotation TEXT,
  signerIndex TEXT
);

CREATE TABLE IF NOT EXISTS WorkflowContext (
  WorkflowContextId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  workflowId BIGINT,
  contextIndex BIGINT,
  contextName TEXT,
  note TEXT,
  enabled BOOLEAN,
  allowUser BOOLEAN,
  allowExternalUser BOOLEAN,
  allowUserGroups BOOLEAN,
  allowPlaceholder BOOLEAN,
  addMenuItem BOOLEAN,
  menuItemLabel TEXT,
  selectItemLabel TEXT,
  eMailGroupId BIGINT,
  initiatorId BIGINT,
  supportPhoneNumber TEXT,
  supportEmailAddress TEXT,
  supportWebsite TEXT,
  supportManual TEXT,
  supportMsg TEXT,
  supportStartDay BIGINT,
  supportEndDay BIGINT,
  supportStartHour BIGINT,
  supportEndHour BIGINT
);

CREATE TABLE IF NOT EXISTS WorkflowPreset (
  WorkflowPresetId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  presetName TEXT,
  description TEXT,
  header TEXT,
  infoText TEXT,
  extraInfo TEXT,
  settings TEXT,
  actionTypeId BIGINT,
  allowedActTypeId BIGINT,
  menuItemIndex BIGINT,
  menuItemLabel TEXT,
  enabled BOOLEAN,
  defaultPreset BOOLEAN,
  serverDefault BOOLEAN,
  directSignature BOOLEAN,
  directSignDisabled BOOLEAN,
  allowName BOOLEAN,
  allowTypeSelect BOOLEAN,
  checkConnectionTimeout BIGINT,
  showActionTermination BOOLEAN,
  showEmailTemplates BOOLEAN,
  showInformSettings BOOLEAN,
  showMaintainOrderSigners BOOLEAN,
  showManagers BOOLEAN,
  showMenuItem BOOLEAN,
  showName BOOLEAN,
  showNote BOOLEAN,
  showPosEditBySigner BOOLEAN,
  showSealSettings BOOLEAN,
  showTabAdvanced BOOLEAN,
  showTabAuthentication BOOLEAN,
  showTabFormRequest BOOLEAN,
  showTabProcuration BOOLEAN,
  showTabProfile BOOLEAN,
  showTabRestrictions BOOLEAN,
  showTabSignaturePage BOOLEAN,
  showTabSignerEmail BOOLEAN,
  showTabUpload BOOLEAN,
  archive BOOLEAN,
  canCreatePortfolio BOOLEAN,
  canDeletePortfolio BOOLEAN,
  canEditPortfolio BOOLEAN,
  canEditReceivers BOOLEAN,
  canEditSender BOOLEAN,
  canMoveReceiverBack BOOLEAN,
  canMoveReceiverFront BOOLEAN,
  canSkipPortfolios BOOLEAN,
  canStartParallelWorkflowSteps BOOLEAN,
  central BOOLEAN,
  checkSignatures BOOLEAN,
  checkTimestamps BOOLEAN,
  cleanUpDeletedDocuments BOOLEAN,
  cleanUpDeletedRevocationInfos BOOLEAN,
  cleanUpInWorkflow BOOLEAN,
  cleanUpOnFinish BOOLEAN,
  cleanUpOnRevert BOOLEAN,
  expertMode BOOLEAN,
  hideProcessIds BOOLEAN,
  notification BOOLEAN,
  reservation BOOLEAN
);

CREATE TABLE IF NOT EXISTS WorkflowConf (
  WorkflowConfId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  defaultLanguageId INTEGER,
  externalLanguageId INTEGER,
  actionTypeOrder TEXT,
  allowedActionTypes TEXT,
  visibleActionTypes TEXT,
  externalActionTypes TEXT,
  sealConfig BIGINT,
  remoteSealConfig BIGINT,
  virusScanDelay BIGINT,
  signatureFutureAgeTolerance INTEGER,
  portfolioCheckInterval INTEGER,
  portfolioLockDuration INTEGER,
  downloadLinkLifetime INTEGER,
  inactivityReminderInterval INTEGER,
  maxInactivityReminders INTEGER,
  signerReminderInterval INTEGER,
  maxSignerReminders INTEGER,
  maxAttachmentSizeMb INTEGER,
  sendDownloadLink BOOLEAN,
  usePortfolioNameAsFileName BOOLEAN,
  uniqueNames BOOLEAN,
  uniqueWorkflowNames BOOLEAN,
  signersOrdered BOOLEAN,
  checkDuplicateSigners BOOLEAN,
  pdfOnly BOOLEAN,
  timestampDocuments BOOLEAN,
  timestampProtocols BOOLEAN,
  signDocuments BOOLEAN,
  signProtocols BOOLEAN,
  finishedMailAddress TEXT,
  canceledMailAddress TEXT,
  errorMailAddress TEXT,
  finishedMailAddDocuments BOOLEAN,
  finishedMailAddProtocol BOOLEAN,
  finishedMailAddSignatures BOOLEAN,
  finishedMailAddVerificationReport BOOLEAN,
  finishedDocumentFlags INTEGER,
  finishedProtocolFlags INTEGER,
  finishedSignatureFlags INTEGER,
  finishedVerificationFlags INTEGER,
  canceledDocumentFlags INTEGER,
  canceledProtocolFlags INTEGER,
  canceledSignatureFlags INTEGER,
  canceledVerificationFlags INTEGER,
  errorDocumentFlags INTEGER,
  errorProtocolFlags INTEGER,
  errorSignatureFlags INTEGER,
  errorVerificationFlags INTEGER,
  adhocWorkflowEnabled BOOLEAN,
  uiTemplateEnabled BOOLEAN,
  uiWorkflowEnabled BOOLEAN,
  dashboardEnabled BOOLEAN,
  approvalEnabled BOOLEAN,
  approvalType2Enabled BOOLEAN,
  approvalType3Enabled BOOLEAN,
  approvalType5Enabled BOOLEAN,
  secSignerAllowed BOOLEAN,
  externalUserEnabled BOOLEAN,
  externalUserSearchDisabled BOOLEAN,
  groupSearchEnabled BOOLEAN,
  identificationSkippable BOOLEAN,
  parallelInvitation BOOLEAN,
  singleInvitation BOOLEAN,
  placeholderRequired BOOLEAN,
  portfolioNameAsZipName BOOLEAN,
  allowUserAccount BOOLEAN,
  allowUserAccountExternal BOOLEAN,
  saveAccountExternal BOOLEAN,
  saveAccountExternalAllowed BOOLEAN,
  saveDataInProfile BOOLEAN,
  shadowAccount BOOLEAN,
  shadowAccountExternal BOOLEAN,
  showAllPhoneNr BOOLEAN,
  showIdentButton BOOLEAN,
  showIdentButtonExternal BOOLEAN,
  showLandlineNr BOOLEAN,
  showMobileNr BOOLEAN,
  showNeighborSigners BOOLEAN,
  useUsernameAsEmail BOOLEAN,
  informSignerOnEdit BOOLEAN,
  informExternalSignerOnEdit BOOLEAN,
  informStarterOnFinish BOOLEAN,
  informStarterOnCancel BOOLEAN,
  informStarterOnError BOOLEAN,
  informSignersOnFinish BOOLEAN,
  informSignersOnCancel BOOLEAN,
  informSignersOnError BOOLEAN,
  informExternalsOnFinish BOOLEAN,
  informExternalsOnCancel BOOLEAN,
  informExternalsOnError BOOLEAN
);

CREATE TABLE IF NOT EXISTS WorkflowHistory (
  WorkflowHistoryId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  portfolioId BIGINT,
  stepId BIGINT,
  portfolioStatusId INTEGER,
  userIdId BIGINT,
  dateCreated TIMESTAMP,
  remarks TEXT,
  clientInfo TEXT,
  clientIp TEXT,
  dataDescription TEXT,
  checkDetails TEXT,
  checkMessage TEXT,
  checkValue TEXT,
  docSignerType INTEGER,
  documentsSigned BOOLEAN,
  signatureLevel INTEGER,
  signerPatternId BIGINT,
  signerEmail TEXT,
  signerPhone TEXT,
  signerChangeBeforeId BIGINT,
  signerChangeAfterId BIGINT,
  stepChangeBeforeId BIGINT,
  stepChangeAfterId BIGINT,
  docSigMethodId INTEGER,
  docSigUser TEXT,
  docSigEmail TEXT,
  docSigMobile TEXT,
  docOrcaIssuer TEXT,
  docOrcaSubject TEXT,
  docOrcaSerial TEXT,
  docOrcaType TEXT,
  docOrcaRemainingTime TEXT,
  stepSigMethodId INTEGER,
  stepSigUser TEXT,
  stepSigEmail TEXT,
  stepSigMobile TEXT,
  stepOrcaIssuer TEXT,
  stepOrcaSubject TEXT,
  stepOrcaSerial TEXT,
  stepOrcaType TEXT,
  stepOrcaRemainingTime TEXT,
  reviewAuthMethod TEXT,
  reviewDate TIMESTAMP
);


CREATE TABLE IF NOT EXISTS OrgConfig (
  OrgConfigId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  baseUrl TEXT,
  language TEXT,
  region TEXT,
  orgDefault TEXT,
  enabledFlag BOOLEAN,
  metaDescription TEXT,
  metaRobots TEXT,
  serviceNameTextId BIGINT,
  userEntityNameTextId BIGINT,
  serviceLogoId BIGINT,
  serviceLogoTypeId BIGINT,
  loginLogoId BIGINT,
  loginLogoTypeId BIGINT,
  loginImageId BIGINT,
  extSignaturePageLogoId BIGINT,
  extSignaturePageLogoTypeId BIGINT,
  secSignAppLogoId BIGINT,
  favIconId BIGINT
);

CREATE TABLE IF NOT EXISTS OrgThemeImage (
  OrgThemeImageId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  name TEXT,
  mimeType TEXT,
  data BYTEA
);

CREATE TABLE IF NOT EXISTS OrgThemeFont (
  OrgThemeFontId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  name TEXT,
  mimeType TEXT,
  data BYTEA,
  fontValue TEXT
);

CREATE TABLE IF NOT EXISTS OrgThemeColor (
  OrgThemeColorId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  name TEXT,
  value TEXT
);

CREATE TABLE IF NOT EXISTS OrgThemeStyle (
  OrgThemeStyleId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  name TEXT,
  color TEXT,
  fontSize TEXT,
  fontWeight TEXT
);

CREATE TABLE IF NOT EXISTS OrgThemeText (
  OrgThemeTextId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  name TEXT,
  textId BIGINT,
  linkTextId BIGINT,
  type TEXT
);
CREATE TABLE IF NOT EXISTS DataItem (
  DataItemId BIGSERIAL PRIMARY KEY,
  name TEXT,
  description TEXT
);


CREATE TABLE IF NOT EXISTS EMailGroupType (EMailGroupTypeId BIGSERIAL PRIMARY KEY, name TEXT);
CREATE TABLE IF NOT EXISTS EMailPttrnType (EMailPttrnTypeId BIGSERIAL PRIMARY KEY, patternName TEXT);
CREATE TABLE IF NOT EXISTS EMailValPattern (EMailValPatternId BIGSERIAL PRIMARY KEY, name TEXT);
CREATE TABLE IF NOT EXISTS SigImgType (SigImgTypeId BIGSERIAL PRIMARY KEY, name TEXT);
CREATE TABLE IF NOT EXISTS SigAnnotType (SigAnnotTypeId BIGSERIAL PRIMARY KEY, name TEXT);
CREATE TABLE IF NOT EXISTS SigAnnotCntctInfo (SigAnnotCntctInfoId BIGSERIAL PRIMARY KEY, name TEXT);
CREATE TABLE IF NOT EXISTS SecPKIServer (SecPKIServerId BIGSERIAL PRIMARY KEY, name TEXT);
CREATE TABLE IF NOT EXISTS ScheduleLock (ScheduleLockId BIGSERIAL PRIMARY KEY, scheduleId BIGINT, secPKIServerId BIGINT, timestamp TIMESTAMP);
CREATE TABLE IF NOT EXISTS ScheduleLog (ScheduleLogId BIGSERIAL PRIMARY KEY, scheduleId BIGINT, secPKIServerId BIGINT, timestamp TIMESTAMP);
CREATE TABLE IF NOT EXISTS EMailGroup (
  EMailGroupId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  eMailGroupTypeId BIGINT,
  displayName TEXT,
  description TEXT,
  defaultGroup BOOLEAN,
  creationDate TIMESTAMP,
  lastModified TIMESTAMP,
  senderAddress TEXT,
  senderSms TEXT,
  customLayout BOOLEAN,
  logo BYTEA,
  logoHorizontalAlign INTEGER,
  logoVerticalAlign INTEGER,
  backgroundColor TEXT,
  highlightColor TEXT,
  textColor TEXT,
  messageLabelId BIGINT,
  footerLine1Id BIGINT,
  footerLine2Id BIGINT,
  footerLine3Id BIGINT,
  footerLine4Id BIGINT,
  footerLine5Id BIGINT,
  footerLink1LabelId BIGINT,
  footerLink1TargetId BIGINT,
  footerLink1UrlId BIGINT,
  footerLink2LabelId BIGINT,
  footerLink2UrlId BIGINT,
  name TEXT,
  shortName TEXT,
  lastModifiedBy BIGINT
);

CREATE TABLE IF NOT EXISTS EMailPattern (
  EMailPatternId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  effectiveOrgId BIGINT,
  eMailGroupId BIGINT,
  eMailPttrnTypeId INTEGER,
  languageId BIGINT,
  patternName TEXT,
  description TEXT,
  subject TEXT,
  message BYTEA,
  active BOOLEAN,
  changed BOOLEAN,
  customized BOOLEAN,
  lastModified TIMESTAMP,
  lastModifiedBy BIGINT
);

CREATE TABLE IF NOT EXISTS Schedule (ScheduleId BIGSERIAL PRIMARY KEY, name TEXT, description TEXT, serverProcess TEXT, orgId BIGINT, enabled BOOLEAN,
  autoStart BOOLEAN, checkConcurrent BOOLEAN, timeout INTEGER, conflictTimeout INTEGER);
CREATE TABLE IF NOT EXISTS SchedulePeriod (SchedulePeriodId BIGSERIAL PRIMARY KEY, scheduleId BIGINT, startDay BIGINT, startHour INTEGER,
  startMinute INTEGER, endDay BIGINT, endHour INTEGER, endMinute INTEGER, interval INTEGER, maxSeconds INTEGER);
CREATE TABLE IF NOT EXISTS PushNotiSettings (
  PushNotiSettingsId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  firebaseServiceAccount BYTEA,
  iosBundleId TEXT,
  iosCert BYTEA,
  iosPassword TEXT,
  iosHost TEXT,
  iosPort BIGINT,
  macBundleId TEXT,
  macCert BYTEA,
  macPassword TEXT,
  macHost TEXT,
  macPort BIGINT
);

CREATE TABLE IF NOT EXISTS MobileDevice (
  MobileDeviceId BIGSERIAL PRIMARY KEY,
  secSignIdKey BIGINT,
  deviceIndex BIGINT,
  typeId INTEGER,
  deviceName TEXT,
  deviceModel TEXT,
  osVersion TEXT,
  appBuild BIGINT,
  createdByApp TEXT,
  languageId BIGINT,
  creationDate TIMESTAMP,
  active BOOLEAN,
  blocked BOOLEAN,
  keyId INTEGER,
  publicKeyTypeId BIGINT,
  publicKeyModulus BYTEA,
  publicKeyExponent BYTEA,
  eccPublicKey BYTEA,
  savedInTee BOOLEAN,
  deviceToken TEXT,
  tokenUpdateDate TIMESTAMP,
  consecAuthFails INTEGER,
  overallAuthFails INTEGER,
  keyChangeAuthFails INTEGER,
  phoneNumber TEXT,
  providerId BIGINT,
  serviceId BIGINT,
  serviceName TEXT,
  lastUsedService INTEGER,
  lastUsedAuthFeature INTEGER,
  lastUsedDate TIMESTAMP
);

CREATE TABLE IF NOT EXISTS TrustedCA (TrustedCAId BIGSERIAL PRIMARY KEY, name TEXT, scheduleId BIGINT);
CREATE TABLE IF NOT EXISTS EMailGroupUserGrps (EMailGroupUserGrpsId BIGSERIAL PRIMARY KEY, emailGroupId BIGINT, genericUserGroupId BIGINT);
CREATE TABLE IF NOT EXISTS UserReminder (UserReminderId BIGSERIAL PRIMARY KEY, userIdId BIGINT, reminderType INTEGER, reminderCount INTEGER, lastReminderDate TIMESTAMP);
CREATE TABLE IF NOT EXISTS UserGroupExtGroup (UserGroupExtGroupId BIGSERIAL PRIMARY KEY, userGroupId BIGINT, extUserGroupId BIGINT);
CREATE TABLE IF NOT EXISTS SecPKILogLevel (SecPKILogLevelId BIGSERIAL PRIMARY KEY, serverId BIGINT, logLevel INTEGER, jdbcLogLevel INTEGER);
ALTER TABLE WorkflPfUpldDoc ADD COLUMN IF NOT EXISTS portfolioId BIGINT, ADD COLUMN IF NOT EXISTS stepId BIGINT, ADD COLUMN IF NOT EXISTS fileName TEXT, ADD COLUMN IF NOT EXISTS document BYTEA;
CREATE TABLE IF NOT EXISTS DataDeletionHistory (DataDeletionHistoryId BIGSERIAL PRIMARY KEY, orgId BIGINT, dateCreated TIMESTAMP, dataType TEXT, itemCount BIGINT, description TEXT);
CREATE TABLE IF NOT EXISTS DataItemAccess (DataItemAccessId BIGSERIAL PRIMARY KEY, userGroupId BIGINT, dataItemId BIGINT);
CREATE TABLE IF NOT EXISTS SigImgHistory (SigImgHistoryId BIGSERIAL PRIMARY KEY, userIdId BIGINT, action BIGINT, sigImgId BIGINT, sigImgTypeId BIGINT, createdBy BIGINT, note TEXT, dateCreated TIMESTAMP);
CREATE TABLE IF NOT EXISTS ServerSetting (ServerSettingId BIGSERIAL PRIMARY KEY, settingKey TEXT UNIQUE, value TEXT, enabled INTEGER);
ALTER TABLE MobileDevice ADD COLUMN IF NOT EXISTS authToken BYTEA, ADD COLUMN IF NOT EXISTS deviceIdHash BYTEA;
CREATE TABLE IF NOT EXISTS ConfirmationItem (ConfirmationItemId BIGSERIAL PRIMARY KEY, orgId BIGINT, itemText TEXT, active BOOLEAN);
CREATE TABLE IF NOT EXISTS AppUpdateMsg (AppUpdateMsgId BIGSERIAL PRIMARY KEY, osTypeId BIGINT, minOsVersion BIGINT, minAppBuild BIGINT, languageId BIGINT, mandatory BOOLEAN, text TEXT);
CREATE TABLE IF NOT EXISTS SamlSettings (SamlSettingsId BIGSERIAL PRIMARY KEY, orgId BIGINT, samlEnabled BOOLEAN, ssoRequired BOOLEAN, localLoginDisabled BOOLEAN, lookupId TEXT, lookupAttribute TEXT);
ALTER TABLE UserConfig ADD COLUMN IF NOT EXISTS secSignIdDelTypeId BIGINT;
ALTER TABLE PflDwnldHistory ALTER COLUMN signerId TYPE TEXT, ALTER COLUMN userId TYPE TEXT, ADD COLUMN IF NOT EXISTS workflowStepId BIGINT;
ALTER TABLE WorkflDocHistory ALTER COLUMN externalId TYPE TEXT, ADD COLUMN IF NOT EXISTS workflowHistoryId BIGINT;
ALTER TABLE WrflPfStepChange ALTER COLUMN docSignerType TYPE INTEGER USING docSignerType::INTEGER;
ALTER TABLE WorkflowHistory ALTER COLUMN reviewAuthMethod TYPE INTEGER USING reviewAuthMethod::INTEGER;
ALTER TABLE WorkflPfDocCheck ADD COLUMN IF NOT EXISTS portfolioId BIGINT, ADD COLUMN IF NOT EXISTS stepId BIGINT;
ALTER TABLE WorkflPfDocChLog ADD COLUMN IF NOT EXISTS docCheckId BIGINT, ADD COLUMN IF NOT EXISTS checkedDate TIMESTAMP;
-- The e-mail pattern types that the default e-mail groups hold (EMailPatternTypeHandler).
INSERT INTO EMailPttrnType (EMailPttrnTypeId, patternName) VALUES
  (1, 'e-mail address validation'),
  (2, 'lock secsign id'),
  (3, 'restoration code validation'),
  (9, 'account created'),
  (10, 'otp per mail'),
  (11, 'account for intern user created'),
  (13, 'account imported'),
  (14, 'init password for generated certificate'),
  (15, 'signup invitation'),
  (16, 'password forgotten'),
  (17, 'sending otp by mail with url link'),
  (18, 'signature portal - external signature'),
  (19, 'signature portal - closure - workflow finished'),
  (20, 'signature portal - closure - workflow error'),
  (21, 'signature portal - closure - workflow rejected'),
  (22, 'signature portal - otp for external signature'),
  (23, 'signature portal - workflow inform to sign'),
  (24, 'signature portal - workflow finished'),
  (25, 'signature portal - workflow finished for workflow starter'),
  (26, 'signature portal - workflow finished for external signer'),
  (27, 'signature portal - workflow rejected'),
  (28, 'signature portal - workflow rejected for workflow'),
  (29, 'signature portal - workflow rejected for external signer'),
  (30, 'signature portal - workflow waiting for approval'),
  (31, 'signature portal - workflow error'),
  (32, 'signature portal - workflow error for workflow starter'),
  (33, 'signature portal - workflow error for external user'),
  (34, 'signature portal - workflow delegation'),
  (35, 'signature portal - workflow delegation for external signer'),
  (36, 'signature portal - workflow reminding'),
  (37, 'signature portal - workflow reminding for external signer'),
  (38, 'signature portal - workflow reminding open workflows for workflow starter'),
  (39, 'signature portal - workflow reminding open placeholder for workflow starter'),
  (40, 'signature portal - workflow inform signer no action required'),
  (41, 'signature portal - workflow inform signer no action required for external signer'),
  (42, 'confirm otp to register account'),
  (43, 'confirm otp to reset password'),
  (44, 'signature portal - information email about deleted expired workflows'),
  (45, 'signature portal - information email about deleted inactive workflows'),
  (46, 'signature portal - information email about deleted archived workflows'),
  (47, 'signature portal - warning secsigner certificate expiration'),
  (48, 'signature portal - warning remote signature account identification expiration'),
  (49, 'softkey will expire'),
  (50, 'timestamp quota will expire'),
  (51, 'signature portal - workflow invalidated'),
  (52, 'signature portal - workflow invalidated for workflow'),
  (53, 'signature portal - workflow invalidated for external signer'),
  (54, 'requested certificate issued'),
  (55, 'smartcard renewal invitation'),
  (56, 'general confirmtion with sms otp'),
  (57, 'new telephone number confirmation with sms otp'),
  (58, 'restoration code by sms'),
  (59, 'changed mobile phone number'),
  (60, 'login permissions verification'),
  (61, 'signature contingent invitation'),
  (62, 'signature portal - information email about workflow deletion'),
  (63, 'missing fixed signature image in user profile'),
  (64, 'signature portal - information email about workflow created waiting to be started'),
  (65, 'certificate signing request'),
  (66, 'softkey download link'),
  (67, 'requested certificate rejected')
ON CONFLICT DO NOTHING;

CREATE TABLE SigImg (
  SigImgId BIGSERIAL PRIMARY KEY,
  userIdId BIGINT,
  sigImgTypeId INTEGER,
  imageData BYTEA,
  text TEXT,
  fixed BOOLEAN,
  orgId BIGINT,
  modifiedBy BIGINT,
  dateCreated TIMESTAMP
);

CREATE TABLE SigAnnotation (
  SigAnnotationId BIGSERIAL PRIMARY KEY,
  orgId BIGINT,
  enabled BOOLEAN,
  signTypeId INTEGER,
  workflowContextId BIGINT,
  width INTEGER,
  height INTEGER,
  signerIcon BYTEA
);

CREATE TABLE SignatureConfig (
  SignatureConfigId BIGSERIAL PRIMARY KEY,
  name TEXT,
  orgId BIGINT,
  remoteSigProvId BIGINT,
  sigCertUserIdId BIGINT
);

CREATE TABLE SealConfig (
  SealConfigId BIGSERIAL PRIMARY KEY,
  name TEXT,
  orgId BIGINT,
  remoteSigProvId BIGINT,
  sigCertUserIdId BIGINT
);

CREATE TABLE SmartcardIdProf (
  SmartcardIdProfId BIGSERIAL PRIMARY KEY,
  smartcardId BIGINT,
  idProfileId BIGINT,
  status BIGINT
);

CREATE TABLE SoftSignUnitIdProf (
  SoftSignUnitIdProfId BIGSERIAL PRIMARY KEY,
  softSignUnitId BIGINT,
  idProfileId BIGINT,
  active BOOLEAN,
  activationDate TIMESTAMP
);

CREATE TABLE PolicyType (
  PolicyTypeId BIGSERIAL PRIMARY KEY,
  description TEXT
);

CREATE TABLE BBSExportHstry (
  BBSExportHstryId BIGSERIAL PRIMARY KEY,
  userIdId BIGINT,
  personId BIGINT,
  clientId TEXT,
  firstName TEXT,
  lastName TEXT,
  email TEXT,
  address1 TEXT,
  address2 TEXT,
  co TEXT,
  city TEXT,
  zip TEXT,
  state TEXT,
  country TEXT,
  active BOOLEAN,
  errorMsg TEXT,
  firstLetter BOOLEAN,
  exportedBy BIGINT,
  confirmedBy BIGINT,
  dateCreated TIMESTAMP
);

CREATE TABLE TransRelHstry (
  TransRelHstryId BIGSERIAL PRIMARY KEY,
  userIdId BIGINT,
  apiUserIdId BIGINT,
  tppName TEXT,
  restUrlEndpoint TEXT,
  releaseDate TIMESTAMP,
  accepted BOOLEAN,
  dateCreated TIMESTAMP
);

CREATE TABLE GrpLoginMethod (
  GrpLoginMethodId BIGSERIAL PRIMARY KEY,
  userGroupId BIGINT,
  loginMethodTypeId BIGINT
);

-- The owner of a remote signature account: an internal user (userIdId) or an external user (externalUsername) of an org.
ALTER TABLE RemSigProvAccnt ADD COLUMN IF NOT EXISTS orgId BIGINT;
ALTER TABLE RemSigProvAccnt ADD COLUMN IF NOT EXISTS userIdId BIGINT;
ALTER TABLE RemSigProvAccnt ADD COLUMN IF NOT EXISTS externalUsername TEXT;
-- The identity verification history: the process ID is the provider's (a text), and the entry belongs to an org and its user or external user.
ALTER TABLE IdentVerifyHstry ALTER COLUMN identificationId TYPE TEXT, ADD COLUMN IF NOT EXISTS orgId BIGINT, ADD COLUMN IF NOT EXISTS userIdId BIGINT, ADD COLUMN IF NOT EXISTS externalUsername TEXT;

-- The warning lead time is a number of minutes.
ALTER TABLE CrtProfExpiryWrn ALTER COLUMN warnBeforeMinutes TYPE BIGINT USING warnBeforeMinutes::BIGINT;

ALTER TABLE WorkflAccess ADD COLUMN userId BIGINT, ADD COLUMN userGroupId BIGINT, ADD COLUMN extGroupId BIGINT;
ALTER TABLE WorkflAdmin ADD COLUMN userId BIGINT, ADD COLUMN userGroupId BIGINT, ADD COLUMN extGroupId BIGINT;

-- The data processes: the permission names the code checks, with each dotted prefix as the parent
-- of the names below it (a grant with includeChildren covers them).
INSERT INTO DataProcess (processName) VALUES
  ('welroren'),
  ('welroren.secappserver'),
  ('welroren.secappserver.login'),
  ('welroren.secappserver.mobile'),
  ('welroren.secappserver.mobile.PortalSecAppServer'),
  ('welroren.secappserver.mobile.PortalSecAppServer.acceptPublicSharedFolderInvitation'),
  ('welroren.secappserver.pintan'),
  ('welroren.secappserver.pintan.PINTANAdminSecAppServer'),
  ('welroren.secappserver.pintan.PINTANAdminSecAppServer.changePinAdmin'),
  ('welroren.secappserver.pintan.PINTANAdminSecAppServer.getPinErrorHistory'),
  ('welroren.secappserver.pintan.PINTANAdminSecAppServer.reqGetPinTanAdminAdmin'),
  ('welroren.secappserver.pintan.PINTANAdminSecAppServer.reqWritePinTanAdmin'),
  ('welroren.secappserver.pintan.PINTANSecAppServer'),
  ('welroren.secappserver.pintan.PINTANSecAppServer.createAccount'),
  ('welroren.secappserver.pki'),
  ('welroren.secappserver.pki.PKIUserSecAppServer'),
  ('welroren.secappserver.pki.PKIUserSecAppServer.getPKILogLevel'),
  ('welroren.secappserver.pki.PKIUserSecAppServer.savePKILogLevel'),
  ('welroren.secappserver.pki.SignaturePortalSecAppServer'),
  ('welroren.secappserver.pki.SignaturePortalSecAppServer.getSignaturePortalWorkflow'),
  ('welroren.secappserver.pki.SignaturePortalSecAppServer.startSignaturePortalWorkflow'),
  ('welroren.secsignid'),
  ('welroren.secsignid.rest'),
  ('welroren.secsignid.rest.boss'),
  ('welroren.secsignid.rest.boss.v1'),
  ('welroren.secsignid.rest.boss.v1.EmailOnboarding'),
  ('welroren.secsignid.rest.boss.v1.ResetPassword'),
  ('welroren.secsignid.rest.boss.v1.TwoStepAuth'),
  ('welroren.secsignid.rest.boss.v1.TwoStepAuth.cancelTwoStepAuth'),
  ('welroren.secsignid.rest.boss.v1.TwoStepAuth.getTwoStepAuthState'),
  ('welroren.secsignid.rest.boss.v1.TwoStepAuth.startTwoStepAuth'),
  ('welroren.secsignid.rest.boss.v1.UserData'),
  ('welroren.secsignid.rest.boss.v1.UserStatus'),
  ('welroren.secsignid.rest.certocsp'),
  ('welroren.secsignid.rest.certocsp.v1'),
  ('welroren.secsignid.rest.certocsp.v1.CRL'),
  ('welroren.secsignid.rest.certocsp.v1.CRL.createCRL'),
  ('welroren.secsignid.rest.certocsp.v1.Cert'),
  ('welroren.secsignid.rest.certocsp.v1.Cert.alterExportableCertOcspResp'),
  ('welroren.secsignid.rest.certocsp.v1.Cert.checkReplication'),
  ('welroren.secsignid.rest.certocsp.v1.Cert.deleteCertOcsp'),
  ('welroren.secsignid.rest.certocsp.v1.Cert.deleteOcspRespOnly'),
  ('welroren.secsignid.rest.certocsp.v1.Cert.exportCertOcspList'),
  ('welroren.secsignid.rest.certocsp.v1.Cert.exportSelectedCertificates'),
  ('welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspDetails'),
  ('welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspList'),
  ('welroren.secsignid.rest.certocsp.v1.Cert.importCert'),
  ('welroren.secsignid.rest.certocsp.v1.Cert.importCertOcspList'),
  ('welroren.secsignid.rest.certocsp.v1.Cert.reInitReplication'),
  ('welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm'),
  ('welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.createCryptoAlgorithm'),
  ('welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.deleteCryptoAlgorithm'),
  ('welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgDetails'),
  ('welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgList'),
  ('welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.updateCryptoAlgorithm'),
  ('welroren.secsignid.rest.certocsp.v1.OcspResp'),
  ('welroren.secsignid.rest.certocsp.v1.OcspResp.createOcspResp'),
  ('welroren.secsignid.rest.certocsp.v1.OcspResp.retrieveOcspResp'),
  ('welroren.secsignid.rest.certocsp.v1.OcspResp.signOcspResp'),
  ('welroren.secsignid.rest.certocsp.v1.Timestamp'),
  ('welroren.secsignid.rest.certocsp.v1.Timestamp.createTimestamp'),
  ('welroren.secsignid.rest.certocsp.v1.UserCertificateNameAttribute'),
  ('welroren.secsignid.rest.certocsp.v1.UserCertificateNameAttribute.getUserCertificateNameAttributeList'),
  ('welroren.secsignid.rest.custom'),
  ('welroren.secsignid.rest.custom.v1'),
  ('welroren.secsignid.rest.custom.v1.Theme'),
  ('welroren.secsignid.rest.custom.v1.Theme.getCustomThemeConfiguration'),
  ('welroren.secsignid.rest.hpp'),
  ('welroren.secsignid.rest.hpp.v1'),
  ('welroren.secsignid.rest.hpp.v1.Transaction'),
  ('welroren.secsignid.rest.hpp.v1.Transaction.CallbackURL'),
  ('welroren.secsignid.rest.hpp.v1.Transaction.TransactionId'),
  ('welroren.secsignid.rest.mailbox'),
  ('welroren.secsignid.rest.mailbox.v1'),
  ('welroren.secsignid.rest.mailbox.v1.Email'),
  ('welroren.secsignid.rest.mailbox.v1.Email.getEmailList'),
  ('welroren.secsignid.rest.signatureportal'),
  ('welroren.secsignid.rest.signatureportal.v1'),
  ('welroren.secsignid.rest.signatureportal.v1.GeneralSignature'),
  ('welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature'),
  ('welroren.secsignid.rest.signatureportal.v1.LocalSignature'),
  ('welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced'),
  ('welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature'),
  ('welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal'),
  ('welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature'),
  ('welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified'),
  ('welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature'),
  ('welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple'),
  ('welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature'),
  ('welroren.secsignid.rest.signatureportal.v1.RemoteSignature'),
  ('welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced'),
  ('welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature'),
  ('welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal'),
  ('welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature'),
  ('welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified'),
  ('welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature'),
  ('welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple'),
  ('welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature'),
  ('welroren.secsignid.rest.signatureportal.v1.SPArchive'),
  ('welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio'),
  ('welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive'),
  ('welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive'),
  ('welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable'),
  ('welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.updatePortfolioArchiveProcessedStatus'),
  ('welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive'),
  ('welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos'),
  ('welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos'),
  ('welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos'),
  ('welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos'),
  ('welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern'),
  ('welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.createSignaturePortalWorkflowDocumentPattern'),
  ('welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.deleteSignaturePortalWorkflowDocumentPattern'),
  ('welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.updateSignaturePortalWorkflowDocumentPattern'),
  ('welroren.secsignid.rest.signatureportal.v1.SPExternalUser'),
  ('welroren.secsignid.rest.signatureportal.v1.SPExternalUser.createExternalUser'),
  ('welroren.secsignid.rest.signatureportal.v1.SPExternalUser.deleteExternalUserData'),
  ('welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPExternalUser.updateExternalUser'),
  ('welroren.secsignid.rest.signatureportal.v1.SPMetaData'),
  ('welroren.secsignid.rest.signatureportal.v1.SPMetaData.createSignaturePortalPortfolioMetaData'),
  ('welroren.secsignid.rest.signatureportal.v1.SPMetaData.deleteSignaturePortalPortfolioMetaData'),
  ('welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPMetaData.updateSignaturePortalPortfoliowMetaData'),
  ('welroren.secsignid.rest.signatureportal.v1.SPMetaDataType'),
  ('welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.createSignaturePortalWorkflowMetaDataType'),
  ('welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.deleteSignaturePortalWorkflowMetaDataType'),
  ('welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.updateSignaturePortalWorkflowMetaDataType'),
  ('welroren.secsignid.rest.signatureportal.v1.SPPortfolio'),
  ('welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio'),
  ('welroren.secsignid.rest.signatureportal.v1.SPPortfolio.createPortfolio'),
  ('welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio'),
  ('welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioProcessResults'),
  ('welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults'),
  ('welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio'),
  ('welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio'),
  ('welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus'),
  ('welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus'),
  ('welroren.secsignid.rest.signatureportal.v1.SPProcuration'),
  ('welroren.secsignid.rest.signatureportal.v1.SPProcuration.createProcurationAbbreviation'),
  ('welroren.secsignid.rest.signatureportal.v1.SPProcuration.deleteProcurationAbbreviation'),
  ('welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation'),
  ('welroren.secsignid.rest.signatureportal.v1.SPSignatureImage'),
  ('welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage'),
  ('welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage'),
  ('welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage'),
  ('welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage'),
  ('welroren.secsignid.rest.signatureportal.v1.SPStatistic'),
  ('welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic'),
  ('welroren.secsignid.rest.signatureportal.v1.SPTemplate'),
  ('welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate'),
  ('welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate'),
  ('welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate'),
  ('welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflow'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflow.deleteWorkflow'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflow.editWorkflow'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflow.updateWorkflow'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.createSignaturePortalWorkflowContext'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.deleteSignaturePortalWorkflowContext'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.createTemplate'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.deleteTemplate'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.createWorkflowStepPortfolio'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.createSignaturePortalWorkflowSignerPattern'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.deleteSignaturePortalWorkflowSignerPattern'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternDetails'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList'),
  ('welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern'),
  ('welroren.secsignid.rest.signatureportal.v1.SecSigner'),
  ('welroren.secsignid.rest.signatureportal.v1.SecSigner.Signature'),
  ('welroren.secsignid.rest.signatureportal.v1.Signature'),
  ('welroren.secsignid.rest.signatureportal.v1.Signature.Verification'),
  ('welroren.secsignid.rest.signatureportal.v1.TimeStamp'),
  ('welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature'),
  ('welroren.secsignid.rest.timestamp'),
  ('welroren.secsignid.rest.timestamp.v1'),
  ('welroren.secsignid.rest.timestamp.v1.TimestmpQuota'),
  ('welroren.secsignid.rest.timestamp.v1.TimestmpQuota.deleteTimestampQuota'),
  ('welroren.secsignid.rest.timestamp.v1.TimestmpQuota.putTimestampQuota'),
  ('welroren.secsignid.rest.v1'),
  ('welroren.secsignid.rest.v1.AppUpdateMessage'),
  ('welroren.secsignid.rest.v1.AppUpdateMessage.createAppUpdateMessage'),
  ('welroren.secsignid.rest.v1.AppUpdateMessage.deleteAppUpdateMessage'),
  ('welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessageDetails'),
  ('welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList'),
  ('welroren.secsignid.rest.v1.AppUpdateMessage.updateAppUpdateMessage'),
  ('welroren.secsignid.rest.v1.CardReader'),
  ('welroren.secsignid.rest.v1.CardReader.getCardReaderDetails'),
  ('welroren.secsignid.rest.v1.CardReader.getCardReaderList'),
  ('welroren.secsignid.rest.v1.CertProfile'),
  ('welroren.secsignid.rest.v1.CertProfile.createCertProfile'),
  ('welroren.secsignid.rest.v1.CertProfile.deleteCertProfile'),
  ('welroren.secsignid.rest.v1.CertProfile.getCertProfileDetails'),
  ('welroren.secsignid.rest.v1.CertProfile.getCertProfileList'),
  ('welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser'),
  ('welroren.secsignid.rest.v1.CertProfile.updateCertProfile'),
  ('welroren.secsignid.rest.v1.CertSignReq'),
  ('welroren.secsignid.rest.v1.CertSignReq.deleteCertSignReq'),
  ('welroren.secsignid.rest.v1.CertSignReq.getCertSignReqDetails'),
  ('welroren.secsignid.rest.v1.CertSignReq.getCertSignReqList'),
  ('welroren.secsignid.rest.v1.CertSignReq.updateCertSignReq'),
  ('welroren.secsignid.rest.v1.CertificateConfig'),
  ('welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration'),
  ('welroren.secsignid.rest.v1.CertificateConfig.updateCertificateConfiguration'),
  ('welroren.secsignid.rest.v1.CertificateServiceManager'),
  ('welroren.secsignid.rest.v1.CertificateServiceManager.createCertificateServiceManager'),
  ('welroren.secsignid.rest.v1.CertificateServiceManager.deleteCertificateServiceManager'),
  ('welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerDetails'),
  ('welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList'),
  ('welroren.secsignid.rest.v1.CertificateServiceManager.updateCertificateServiceManager'),
  ('welroren.secsignid.rest.v1.ConfirmationItem'),
  ('welroren.secsignid.rest.v1.ConfirmationItem.deleteConfirmationItem'),
  ('welroren.secsignid.rest.v1.ConfirmationItem.getConfirmationItems'),
  ('welroren.secsignid.rest.v1.DataItem'),
  ('welroren.secsignid.rest.v1.DataItem.createDataItem'),
  ('welroren.secsignid.rest.v1.DataItem.deleteDataItem'),
  ('welroren.secsignid.rest.v1.DataItem.getDataItemDetails'),
  ('welroren.secsignid.rest.v1.DataItem.getDataItemList'),
  ('welroren.secsignid.rest.v1.DataProcess'),
  ('welroren.secsignid.rest.v1.DataProcess.getDataProcessDetails'),
  ('welroren.secsignid.rest.v1.DataProcess.getDataProcessList'),
  ('welroren.secsignid.rest.v1.DuplicateCheck'),
  ('welroren.secsignid.rest.v1.DuplicateCheck.getDuplicateCheckConfiguration'),
  ('welroren.secsignid.rest.v1.DuplicateCheck.updateDuplicateCheckConfiguration'),
  ('welroren.secsignid.rest.v1.EMailPattern'),
  ('welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate'),
  ('welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate'),
  ('welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails'),
  ('welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList'),
  ('welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate'),
  ('welroren.secsignid.rest.v1.EMailTemplateGroup'),
  ('welroren.secsignid.rest.v1.EMailTemplateGroup.createAccessibleEMailGroup'),
  ('welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup'),
  ('welroren.secsignid.rest.v1.EMailTemplateGroup.deleteAccessibleEMailGroup'),
  ('welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup'),
  ('welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupDetails'),
  ('welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList'),
  ('welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails'),
  ('welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList'),
  ('welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup'),
  ('welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup'),
  ('welroren.secsignid.rest.v1.Enrollment'),
  ('welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile'),
  ('welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory'),
  ('welroren.secsignid.rest.v1.ExtUserGroup'),
  ('welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup'),
  ('welroren.secsignid.rest.v1.ExtUserGroup.deleteExtUserGroup'),
  ('welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupDetails'),
  ('welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupList'),
  ('welroren.secsignid.rest.v1.ExtUserGroup.updateExtUserGroup'),
  ('welroren.secsignid.rest.v1.Form'),
  ('welroren.secsignid.rest.v1.Form.createForm'),
  ('welroren.secsignid.rest.v1.Form.deleteForm'),
  ('welroren.secsignid.rest.v1.Form.getFormDetails'),
  ('welroren.secsignid.rest.v1.Form.getFormList'),
  ('welroren.secsignid.rest.v1.Form.updateForm'),
  ('welroren.secsignid.rest.v1.FourEyesPrinciple'),
  ('welroren.secsignid.rest.v1.FourEyesPrinciple.getFourEyesConfiguration'),
  ('welroren.secsignid.rest.v1.FourEyesPrinciple.updateFourEyesConfiguration'),
  ('welroren.secsignid.rest.v1.GenericUserGroup'),
  ('welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupDetails'),
  ('welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupList'),
  ('welroren.secsignid.rest.v1.IdPInitiatedSAML'),
  ('welroren.secsignid.rest.v1.IdPInitiatedSAML.getSAMLServiceProviderList'),
  ('welroren.secsignid.rest.v1.LDAPDirectory'),
  ('welroren.secsignid.rest.v1.LDAPDirectory.createExtLdapDirectory'),
  ('welroren.secsignid.rest.v1.LDAPDirectory.deleteExtLdapDirectory'),
  ('welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryDetails'),
  ('welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryList'),
  ('welroren.secsignid.rest.v1.LDAPDirectory.updateExtLdapDirectory'),
  ('welroren.secsignid.rest.v1.LDAPEntity'),
  ('welroren.secsignid.rest.v1.LDAPEntity.searchExtLdapDirectory'),
  ('welroren.secsignid.rest.v1.Licence'),
  ('welroren.secsignid.rest.v1.Licence.getLicenceInfo'),
  ('welroren.secsignid.rest.v1.LoginConfiguration'),
  ('welroren.secsignid.rest.v1.LoginConfiguration.getOidcIdentityProviderGlobalLoginName'),
  ('welroren.secsignid.rest.v1.LoginConfiguration.getSAMLIdentityProviderGlobalLoginName'),
  ('welroren.secsignid.rest.v1.LoginConfiguration.insertOidcIdentityProviderGlobalLogin'),
  ('welroren.secsignid.rest.v1.LoginConfiguration.insertSAMLIdentityProviderGlobalLogin'),
  ('welroren.secsignid.rest.v1.LongTermArchiveAccess'),
  ('welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessForUser'),
  ('welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList'),
  ('welroren.secsignid.rest.v1.LongTermArchiveAccess.hasLTAAccess'),
  ('welroren.secsignid.rest.v1.LongTermArchiveAccess.updateLTAAccessList'),
  ('welroren.secsignid.rest.v1.OidcClient'),
  ('welroren.secsignid.rest.v1.OidcClient.createOidcClient'),
  ('welroren.secsignid.rest.v1.OidcClient.deleteOidcClient'),
  ('welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails'),
  ('welroren.secsignid.rest.v1.OidcClient.getOidcClientList'),
  ('welroren.secsignid.rest.v1.OidcClient.updateOidcClient'),
  ('welroren.secsignid.rest.v1.OidcIDTokenClaim'),
  ('welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim'),
  ('welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim'),
  ('welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails'),
  ('welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList'),
  ('welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim'),
  ('welroren.secsignid.rest.v1.OidcIdentityProvider'),
  ('welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider'),
  ('welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider'),
  ('welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails'),
  ('welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList'),
  ('welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider'),
  ('welroren.secsignid.rest.v1.Organization'),
  ('welroren.secsignid.rest.v1.Organization.createOrganization'),
  ('welroren.secsignid.rest.v1.Organization.deleteOrganization'),
  ('welroren.secsignid.rest.v1.Organization.getOrganizationDetails'),
  ('welroren.secsignid.rest.v1.Organization.getOrganizationList'),
  ('welroren.secsignid.rest.v1.Organization.updateOrganization'),
  ('welroren.secsignid.rest.v1.PINAccount'),
  ('welroren.secsignid.rest.v1.PINAccount.createPINAccount'),
  ('welroren.secsignid.rest.v1.PINAccount.deletePINAccount'),
  ('welroren.secsignid.rest.v1.PINAccount.getPINAccountDetails'),
  ('welroren.secsignid.rest.v1.PINAccount.getPINAccountList'),
  ('welroren.secsignid.rest.v1.PINAccount.lockUser'),
  ('welroren.secsignid.rest.v1.PINAccount.unlockUser'),
  ('welroren.secsignid.rest.v1.PINAccount.updatePINAccount'),
  ('welroren.secsignid.rest.v1.PINAccount.updatePINAccountRole'),
  ('welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus'),
  ('welroren.secsignid.rest.v1.PasswordPolicy'),
  ('welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyDetails'),
  ('welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyList'),
  ('welroren.secsignid.rest.v1.PasswordPolicy.updatePasswordPolicy'),
  ('welroren.secsignid.rest.v1.PersonData'),
  ('welroren.secsignid.rest.v1.PersonData.createExtPersonDataType'),
  ('welroren.secsignid.rest.v1.PersonData.deleteExtPersonDataType'),
  ('welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeDetails'),
  ('welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList'),
  ('welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType'),
  ('welroren.secsignid.rest.v1.Property'),
  ('welroren.secsignid.rest.v1.Property.getAllProperties'),
  ('welroren.secsignid.rest.v1.Property.getProperty'),
  ('welroren.secsignid.rest.v1.Property.importProperties'),
  ('welroren.secsignid.rest.v1.Property.updateProperty'),
  ('welroren.secsignid.rest.v1.RegistrationAuthority'),
  ('welroren.secsignid.rest.v1.RegistrationAuthority.createRegistrationAuthority'),
  ('welroren.secsignid.rest.v1.RegistrationAuthority.deleteRegistrationAuthority'),
  ('welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityDetails'),
  ('welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityList'),
  ('welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthority'),
  ('welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityCertProfiles'),
  ('welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityExtLdap'),
  ('welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityForUsergroups'),
  ('welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthoritySmartcardProfiles'),
  ('welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter'),
  ('welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.createRegistrationAuthorityPinLetter'),
  ('welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.deleteRegistrationAuthorityPinLetter'),
  ('welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterDetails'),
  ('welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterList'),
  ('welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.updateRegistrationAuthorityPinLetter'),
  ('welroren.secsignid.rest.v1.RemoteSignatureAccount'),
  ('welroren.secsignid.rest.v1.RemoteSignatureAccount.createUserRemoteSignatureAccounts'),
  ('welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts'),
  ('welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountDetails'),
  ('welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList'),
  ('welroren.secsignid.rest.v1.RemoteSignatureAccount.updateUserRemoteSignatureAccounts'),
  ('welroren.secsignid.rest.v1.RemoteSignatureConfiguration'),
  ('welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration'),
  ('welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration'),
  ('welroren.secsignid.rest.v1.RemoteSignatureHistory'),
  ('welroren.secsignid.rest.v1.RemoteSignatureHistory.getRemoteSignatureHistory'),
  ('welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration'),
  ('welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.getRemoteSignatureHistoryConfiguration'),
  ('welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.updateRemoteSignatureHistoryConfiguration'),
  ('welroren.secsignid.rest.v1.RemoteSignatureProvider'),
  ('welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider'),
  ('welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider'),
  ('welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails'),
  ('welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList'),
  ('welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider'),
  ('welroren.secsignid.rest.v1.SAMLResponseAttribute'),
  ('welroren.secsignid.rest.v1.SAMLResponseAttribute.createSAMLResponseAttribute'),
  ('welroren.secsignid.rest.v1.SAMLResponseAttribute.deleteSamlResponseAttribute'),
  ('welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeDetails'),
  ('welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList'),
  ('welroren.secsignid.rest.v1.SAMLResponseAttribute.updateSamlResponseAttribute'),
  ('welroren.secsignid.rest.v1.SAMLServiceProvider'),
  ('welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider'),
  ('welroren.secsignid.rest.v1.SAMLServiceProvider.deleteSAMLServiceProvider'),
  ('welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderDetails'),
  ('welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList'),
  ('welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider'),
  ('welroren.secsignid.rest.v1.SAMLSetup'),
  ('welroren.secsignid.rest.v1.SAMLSetup.getSupportedSAMLSetups'),
  ('welroren.secsignid.rest.v1.SamlIdentityProvider'),
  ('welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider'),
  ('welroren.secsignid.rest.v1.SamlIdentityProvider.deleteSamlIdentityProvider'),
  ('welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails'),
  ('welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList'),
  ('welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider'),
  ('welroren.secsignid.rest.v1.Schedule'),
  ('welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails'),
  ('welroren.secsignid.rest.v1.Schedule.getServerScheduleList'),
  ('welroren.secsignid.rest.v1.Schedule.runServerSchedule'),
  ('welroren.secsignid.rest.v1.Schedule.updateServerSchedule'),
  ('welroren.secsignid.rest.v1.SealConfig'),
  ('welroren.secsignid.rest.v1.SealConfig.createSealConfig'),
  ('welroren.secsignid.rest.v1.SealConfig.deleteSealConfig'),
  ('welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails'),
  ('welroren.secsignid.rest.v1.SealConfig.getSealConfigList'),
  ('welroren.secsignid.rest.v1.SealConfig.updateSealConfig'),
  ('welroren.secsignid.rest.v1.SecSignId'),
  ('welroren.secsignid.rest.v1.SecSignId.blockMobileDevices'),
  ('welroren.secsignid.rest.v1.SecSignId.blockSecSignID'),
  ('welroren.secsignid.rest.v1.SecSignId.checkSecSignExists'),
  ('welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber'),
  ('welroren.secsignid.rest.v1.SecSignId.confirmMailAddress'),
  ('welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber'),
  ('welroren.secsignid.rest.v1.SecSignId.createSecSignId'),
  ('welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin'),
  ('welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices'),
  ('welroren.secsignid.rest.v1.SecSignId.deleteSecSignId'),
  ('welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID'),
  ('welroren.secsignid.rest.v1.SecSignId.enableRestoration'),
  ('welroren.secsignid.rest.v1.SecSignId.getHistory'),
  ('welroren.secsignid.rest.v1.SecSignId.getOwnUserDetail'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserAvailableSoftSignUnits'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetails'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevicesCount'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserList'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin'),
  ('welroren.secsignid.rest.v1.SecSignId.getUserShippingAddress'),
  ('welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages'),
  ('welroren.secsignid.rest.v1.SecSignId.lockInactiveSecSignIdAutomatically'),
  ('welroren.secsignid.rest.v1.SecSignId.lockIrrevocably'),
  ('welroren.secsignid.rest.v1.SecSignId.migrateSecSignId'),
  ('welroren.secsignid.rest.v1.SecSignId.resetUserPassword'),
  ('welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices'),
  ('welroren.secsignid.rest.v1.SecSignId.unblockSecSignID'),
  ('welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData'),
  ('welroren.secsignid.rest.v1.SecSignId.updateBBSAndResetPwd'),
  ('welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId'),
  ('welroren.secsignid.rest.v1.SecSignId.updateExtData'),
  ('welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth'),
  ('welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber'),
  ('welroren.secsignid.rest.v1.SecSignId.updateExtGUID'),
  ('welroren.secsignid.rest.v1.SecSignId.updateExtLoginName'),
  ('welroren.secsignid.rest.v1.SecSignId.updateExtPersonId'),
  ('welroren.secsignid.rest.v1.SecSignId.updateLoginType'),
  ('welroren.secsignid.rest.v1.SecSignId.updateMobileDevices'),
  ('welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber'),
  ('welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID'),
  ('welroren.secsignid.rest.v1.SecSignId.updateTotpSecret'),
  ('welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData'),
  ('welroren.secsignid.rest.v1.SecSignId.updateUserPassword'),
  ('welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified'),
  ('welroren.secsignid.rest.v1.SecSignId.updateUserPersonData'),
  ('welroren.secsignid.rest.v1.SecSignId.updateUserRole'),
  ('welroren.secsignid.rest.v1.SecSignId.updateUserStatus'),
  ('welroren.secsignid.rest.v1.ServerConfiguration'),
  ('welroren.secsignid.rest.v1.ServerConfiguration.getCertificatesConfiguration'),
  ('welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration'),
  ('welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration'),
  ('welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile'),
  ('welroren.secsignid.rest.v1.ServerConfiguration.getServerConfiguration'),
  ('welroren.secsignid.rest.v1.ServerConfiguration.updateConfigScriptConfiguration'),
  ('welroren.secsignid.rest.v1.ServerConfiguration.updateLogLevelConfiguration'),
  ('welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration'),
  ('welroren.secsignid.rest.v1.ServerConnection'),
  ('welroren.secsignid.rest.v1.ServerSession'),
  ('welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionDetails'),
  ('welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionList'),
  ('welroren.secsignid.rest.v1.ServerSession.getServerSessionDetails'),
  ('welroren.secsignid.rest.v1.ServerSession.getServerSessionList'),
  ('welroren.secsignid.rest.v1.SignConfig'),
  ('welroren.secsignid.rest.v1.SignConfig.createSignConfig'),
  ('welroren.secsignid.rest.v1.SignConfig.deleteSignConfig'),
  ('welroren.secsignid.rest.v1.SignConfig.getSignConfigDetails'),
  ('welroren.secsignid.rest.v1.SignConfig.getSignConfigList'),
  ('welroren.secsignid.rest.v1.SignConfig.updateSignConfig'),
  ('welroren.secsignid.rest.v1.SignUp'),
  ('welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration'),
  ('welroren.secsignid.rest.v1.SignUp.getSignUpInviteList'),
  ('welroren.secsignid.rest.v1.SignUp.sendSignUpInvite'),
  ('welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration'),
  ('welroren.secsignid.rest.v1.Signature'),
  ('welroren.secsignid.rest.v1.Signature.createSigSelectCertProfile'),
  ('welroren.secsignid.rest.v1.SignatureAnnotation'),
  ('welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails'),
  ('welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList'),
  ('welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation'),
  ('welroren.secsignid.rest.v1.SignatureConfiguration'),
  ('welroren.secsignid.rest.v1.SignatureConfiguration.getSignatureConfigurationDetails'),
  ('welroren.secsignid.rest.v1.SmartcardProfile'),
  ('welroren.secsignid.rest.v1.SmartcardProfile.createSmartcardProfile'),
  ('welroren.secsignid.rest.v1.SmartcardProfile.deleteSmartcardProfile'),
  ('welroren.secsignid.rest.v1.SmartcardProfile.getAllSmartcardProfileList'),
  ('welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails'),
  ('welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileListForUser'),
  ('welroren.secsignid.rest.v1.SmartcardProfile.initSmartcard'),
  ('welroren.secsignid.rest.v1.SmartcardProfile.updateSmartcardProfile'),
  ('welroren.secsignid.rest.v1.SoftSignUnit'),
  ('welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit'),
  ('welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits'),
  ('welroren.secsignid.rest.v1.SoftSignUnit.createSoftSignUnitForCsvUserList'),
  ('welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit'),
  ('welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert'),
  ('welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKey'),
  ('welroren.secsignid.rest.v1.SoftSignUnit.genSoftSignUnitReport'),
  ('welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList'),
  ('welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails'),
  ('welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList'),
  ('welroren.secsignid.rest.v1.SoftSignUnit.setActiveSoftSignUnit'),
  ('welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit'),
  ('welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit'),
  ('welroren.secsignid.rest.v1.Statistic'),
  ('welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic'),
  ('welroren.secsignid.rest.v1.Statistic.getStatistic'),
  ('welroren.secsignid.rest.v1.Statistic.getTransactionStatistic'),
  ('welroren.secsignid.rest.v1.Task'),
  ('welroren.secsignid.rest.v1.Task.deleteTask'),
  ('welroren.secsignid.rest.v1.Task.getTaskList'),
  ('welroren.secsignid.rest.v1.TrustCenter'),
  ('welroren.secsignid.rest.v1.TrustCenter.deleteCACert'),
  ('welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails'),
  ('welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList'),
  ('welroren.secsignid.rest.v1.TrustCenter.importCACert'),
  ('welroren.secsignid.rest.v1.TrustCenter.importCRL'),
  ('welroren.secsignid.rest.v1.TrustCenter.importCertificateStack'),
  ('welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter'),
  ('welroren.secsignid.rest.v1.User'),
  ('welroren.secsignid.rest.v1.User.createUser'),
  ('welroren.secsignid.rest.v1.User.deleteUser'),
  ('welroren.secsignid.rest.v1.User.getUserDetails'),
  ('welroren.secsignid.rest.v1.User.getUserList'),
  ('welroren.secsignid.rest.v1.User.getUserListOfRegistAuth'),
  ('welroren.secsignid.rest.v1.User.list'),
  ('welroren.secsignid.rest.v1.User.lockUser'),
  ('welroren.secsignid.rest.v1.User.unlockUser'),
  ('welroren.secsignid.rest.v1.User.updateExtPersonData'),
  ('welroren.secsignid.rest.v1.User.updateUserPersonData'),
  ('welroren.secsignid.rest.v1.User.updateUserRole'),
  ('welroren.secsignid.rest.v1.User.updateUserStatus'),
  ('welroren.secsignid.rest.v1.UserConfiguration'),
  ('welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration'),
  ('welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration'),
  ('welroren.secsignid.rest.v1.UserGroup'),
  ('welroren.secsignid.rest.v1.UserGroup.createUserGroup'),
  ('welroren.secsignid.rest.v1.UserGroup.deleteUserGroup'),
  ('welroren.secsignid.rest.v1.UserGroup.getGroupList'),
  ('welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails'),
  ('welroren.secsignid.rest.v1.UserGroup.updateExtUserGroups'),
  ('welroren.secsignid.rest.v1.UserGroup.updateIpRanges'),
  ('welroren.secsignid.rest.v1.UserGroup.updateUserGroup'),
  ('welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes'),
  ('welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems'),
  ('welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses'),
  ('welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers'),
  ('welroren.secsignid.rest.v1.UserProfile'),
  ('welroren.secsignid.rest.v1.UserProfile.getProfileAttributes'),
  ('welroren.secsignid.rest.v1.UserProfileConfiguration'),
  ('welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration'),
  ('welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration'),
  ('welroren.secsignid.rest.v2'),
  ('welroren.secsignid.rest.v2.ConnectionTest'),
  ('welroren.secsignid.rest.v2.DataDeletionHistory'),
  ('welroren.secsignid.rest.v2.DataDeletionHistory.getHistory'),
  ('welroren.secsignid.rest.v2.DeletedSecSignIdBlockList'),
  ('welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.getBlockList'),
  ('welroren.secsignid.rest.v2.EidConfiguration'),
  ('welroren.secsignid.rest.v2.EidConfiguration.getSettings'),
  ('welroren.secsignid.rest.v2.FIDOConformanceTest'),
  ('welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest'),
  ('welroren.secsignid.rest.v2.FIDOMetaData'),
  ('welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData'),
  ('welroren.secsignid.rest.v2.FIDOSettings'),
  ('welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings'),
  ('welroren.secsignid.rest.v2.FIDOSettings.updateFidoSettings'),
  ('welroren.secsignid.rest.v2.Login'),
  ('welroren.secsignid.rest.v2.Login.login'),
  ('welroren.secsignid.rest.v2.MobilePhoneOnBoarding'),
  ('welroren.secsignid.rest.v2.MobilePhoneOnBoarding.getPhoneNumber'),
  ('welroren.secsignid.rest.v2.MobilePhoneOnBoarding.getPhoneNumberForAllUsers'),
  ('welroren.secsignid.rest.v2.MobilePhoneOnBoarding.startChangePhoneNumberProcess'),
  ('welroren.secsignid.rest.v2.MobilePhoneOnBoarding.startChangePhoneNumberProcessForAllUsers'),
  ('welroren.secsignid.rest.v2.OTP'),
  ('welroren.secsignid.rest.v2.OTP.sendOTPByEmail'),
  ('welroren.secsignid.rest.v2.OTP.sendOTPByEmailWithURL'),
  ('welroren.secsignid.rest.v2.OTP.verifyOTP'),
  ('welroren.secsignid.rest.v2.PluginRegistration'),
  ('welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs'),
  ('welroren.secsignid.rest.v2.ProfileHistory'),
  ('welroren.secsignid.rest.v2.ProfileHistory.getProfileHistory'),
  ('welroren.secsignid.rest.v2.PushNotificationSettings'),
  ('welroren.secsignid.rest.v2.PushNotificationSettings.getSettings'),
  ('welroren.secsignid.rest.v2.PushNotificationSettings.updateSettings'),
  ('welroren.secsignid.rest.v2.SecSignId'),
  ('welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod'),
  ('welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod'),
  ('welroren.secsignid.rest.v2.Smartcard'),
  ('welroren.secsignid.rest.v2.Smartcard.deleteSmartcard'),
  ('welroren.secsignid.rest.v2.Smartcard.disableSmartcard'),
  ('welroren.secsignid.rest.v2.Smartcard.generateSmartcardReport'),
  ('welroren.secsignid.rest.v2.Smartcard.getCompleteSmartcardList'),
  ('welroren.secsignid.rest.v2.Smartcard.getSmartcardDetails'),
  ('welroren.secsignid.rest.v2.Smartcard.getSmartcardList'),
  ('welroren.secsignid.rest.v2.Smartcard.importSmartcards'),
  ('welroren.secsignid.rest.v2.Smartcard.inviteRenewSmartcard'),
  ('welroren.secsignid.rest.v2.Smartcard.offlineUnblockSmartcard'),
  ('welroren.secsignid.rest.v2.Smartcard.registerSmartcard'),
  ('welroren.secsignid.rest.v2.Smartcard.retireSmartcard'),
  ('welroren.secsignid.rest.v2.Smartcard.updateAnySmartcard'),
  ('welroren.secsignid.rest.v2.SmsHistory'),
  ('welroren.secsignid.rest.v2.SmsHistory.getSmsHistory'),
  ('welroren.secsignid.rest.v2.SmsProviderConfiguration'),
  ('welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings'),
  ('welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings'),
  ('welroren.secsignid.rest.v2.UserContingent'),
  ('welroren.secsignid.rest.v2.UserContingent.getUserContingent'),
  ('welroren.secsignid.rest.v2.UserContingent.updateUserContingent'),
  ('welroren.secsignid.rest.v2.UserContingentHistory'),
  ('welroren.secsignid.rest.v2.UserContingentHistory.getUserContingentHistory'),
  ('welroren.secsignid.rest.v2.UserContingentUsers'),
  ('welroren.secsignid.rest.v2.UserContingentUsers.getUserContingentUsers'),
  ('welroren.secsignid.rest.xs2a'),
  ('welroren.secsignid.rest.xs2a.v1'),
  ('welroren.secsignid.rest.xs2a.v1.XS2AToken'),
  ('welroren.secsignid.rest.xs2a.v1.XS2AToken.createCAFToken')
ON CONFLICT (processName) DO NOTHING;
UPDATE DataProcess c SET parentId = p.DataProcessId FROM DataProcess p
  WHERE c.parentId IS NULL AND c.processName LIKE '%.%' AND p.processName = regexp_replace(c.processName, '\.[^.]+$', '');
-- The remote signature provider types that RemSigProvTypes knows: 1 and 2 sign-me (production and reference), 3 and 4 Swisscom (production and test), 5 the DocuSign signature appliance.
INSERT INTO RemSigProvType (RemSigProvTypeId, name) VALUES
  (1, 'sign-me'),
  (2, 'sign-me reference'),
  (3, 'Swisscom'),
  (4, 'Swisscom test'),
  (5, 'DocuSign signature appliance')
ON CONFLICT (RemSigProvTypeId) DO NOTHING;
-- The SAML formats (SAML 2.0 core, 8.2 and 8.3) that a service provider's NameID and a response attribute name.
INSERT INTO SamlAttrFrmtType (SamlAttrFrmtTypeId, name) VALUES
  (1, 'urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified'),
  (2, 'urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress'),
  (3, 'urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName'),
  (4, 'urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName'),
  (5, 'urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos'),
  (6, 'urn:oasis:names:tc:SAML:2.0:nameid-format:entity'),
  (7, 'urn:oasis:names:tc:SAML:2.0:nameid-format:persistent'),
  (8, 'urn:oasis:names:tc:SAML:2.0:nameid-format:transient'),
  (9, 'urn:oasis:names:tc:SAML:2.0:attrname-format:unspecified'),
  (10, 'urn:oasis:names:tc:SAML:2.0:attrname-format:uri'),
  (11, 'urn:oasis:names:tc:SAML:2.0:attrname-format:basic')
ON CONFLICT (SamlAttrFrmtTypeId) DO NOTHING;
