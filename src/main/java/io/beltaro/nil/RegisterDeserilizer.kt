/*
 * Turns JSON into a RegisterConfig. Plain Gson fills the flags first. The suffix field, which Gson
 * skips as transient, is then parsed on its own, from either a string holding a JSON array or an
 * actual array.
 */
package io.beltaro.nil

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

class RegisterDeserilizer : JsonDeserializer<RegisterConfig>
{
    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): RegisterConfig
    {
        // A fresh Gson without this adapter, so parsing here does not call back into deserialize.
        val base = Gson().fromJson(json, RegisterConfig::class.java)
        val jsonObject = json.asJsonObject
        if (jsonObject.has("emailWhitelistSuffix"))
        {
            val suffixElement = jsonObject["emailWhitelistSuffix"]
            if (!suffixElement.isJsonNull)
            {
                // The suffix list may arrive either as a JSON-encoded string or as a plain array
                val suffixes = if (suffixElement.isJsonPrimitive) suffixElement.asString else suffixElement.asJsonArray.toString()
                // A string of "0" keeps the empty default; a string holding ["x","y"] yields two
                // suffixes.
                if (suffixes != "0")
                {
                    val values = Gson().fromJson<Array<String>>(suffixes,
                        object : TypeToken<Array<String>>() {}.type)
                    base.emailWhitelistSuffix = values
                }
            }
        }
        return base
    }

}
