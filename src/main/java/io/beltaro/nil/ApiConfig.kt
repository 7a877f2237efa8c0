/*
 * Holds configuration values as mutable properties that all have defaults, so an instance can be
 * created empty and filled in field by field.
 */
package io.beltaro.nil

/**
 * Data class, so equals, hashCode, copy and toString cover every constructor property.
 */
data class ApiConfig(

    var subscribeDomain: String = "",
    var defaultSubscribe: String = "",
    var advancedSubscribe: String = "",
    var apiDomain : String = "",
    var ApiFile : String = "",
    var noticeDomain : String = "",
    var noticeFile : String = "",
    var officialSiteUrl : String = "",
    var logoUrl : String = "",
    var noticeVersion : Int = 0,
    var lastVersionCode : Int = 10501,
    var apkDownloadUrl : String = "",
    var changeLog: String = "",
    var inviteCode : String = "",

) : BaseReq()
