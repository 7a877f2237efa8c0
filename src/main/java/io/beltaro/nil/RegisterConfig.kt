/*
 * Holds registration settings as two integer flags and an array of email suffixes; the array is
 * transient, so plain Gson skips it and RegisterDeserilizer sets it.
 */
package io.beltaro.nil

data class RegisterConfig(
    var isEmailVerify : Int = 0,
    var isInviteForce : Int = 0,
    @Transient
    var emailWhitelistSuffix : Array<String> = emptyArray()
): BaseReq()
{
    override fun equals(other: Any?): Boolean {
        if(this === other) return true;
        if(javaClass != other?.javaClass) return false

        other as RegisterConfig
        if(isEmailVerify != other.isEmailVerify) return false;
        if(isInviteForce != other.isInviteForce) return false;
        // Compares element by element, so two configs with equal suffix lists match, unlike
        // default array identity.
        if(!emailWhitelistSuffix.contentEquals(other.emailWhitelistSuffix)) return false
        return true
    }

    override fun hashCode(): Int
    {
        var result = isEmailVerify
        result = 31 * result + isInviteForce
        result = 31 * result + emailWhitelistSuffix.contentHashCode()
        return result
    }

}
