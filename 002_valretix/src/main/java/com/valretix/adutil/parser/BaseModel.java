/*
 * Subclasses fill themselves from a JSONObject in decode and build one back in encode.
 */
package com.valretix.adutil.parser;

import org.json.JSONObject;

/**
 * A model that is read from and written to JSON.
 */
public abstract class BaseModel {

    public abstract void decode(JSONObject jsonObject);

    public abstract JSONObject encode(Object extra);
}
