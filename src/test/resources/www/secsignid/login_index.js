var loginService = "%servicename_value%";
var loginPreview = %ispreview%;
