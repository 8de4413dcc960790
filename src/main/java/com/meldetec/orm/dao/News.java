/*
 * News item stored through ORMLite, read from JSON keys param1 to param4, and usable wherever a
 * BasicResponse is expected. Text fields are kept as stored and may be AES-encrypted. The getters
 * decrypt on each read and fall back to the raw value, while setMessage stores its argument
 * unchanged. COMPARE_NEWS orders items by their decrypted numeric id.
 */
package com.meldetec.orm.dao;

import com.meldetec.utils.security.Encrypt;
import com.meldetec.web_service.response.BasicResponse;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

@DatabaseTable
public class News extends BasicResponse {

    @JsonProperty(value = "param4", required = false)
    @DatabaseField(columnName = "id", id = true)
    String id;

    @JsonProperty(value = "param2", required = false)
    @DatabaseField(columnName = "title")
    String title;

    @JsonProperty(value = "param1", required = false)
    @DatabaseField(columnName = "message")
    String message;

    @JsonProperty(value = "param3", required = false)
    @DatabaseField(columnName = "date")
    public String date;

    @DatabaseField(columnName = "read")
    public int read;

    @DatabaseField(columnName = "language")
    int language;

    /**
     * Orders by numeric id, highest first, because it compares the second id with the first: ids
     * "3" and "7" put 7 before 3. The same object twice, or any non-News argument, compares as 0.
     */
    public static final Comparator COMPARE_NEWS = new Comparator() {
        @Override
        public int compare(Object arg0, Object arg1) {

            int comp = 0;

            if ((arg0 != arg1) && (arg0 instanceof News) && (arg1 instanceof News)) {

                Integer noti0 = Integer.parseInt(((News) arg0).getId() == null ? "" : ((News) arg0).getId());
                Integer noti1 = Integer.parseInt(((News) arg1).getId() == null ? "" : ((News) arg1).getId());

                comp = noti1.compareTo(noti0);
            }

            return comp;
        }

    };

    public final String getId() {
        // When decryption yields null, the stored string is returned unchanged, so plain and
        // encrypted ids both read back. The title and message getters below follow the same rule.
        String result = Encrypt.decryptAES(id);
        if (result == null) {
            result = id;
        }

        return result;
    }

    public final String getTitle() {
        String result = Encrypt.decryptAES(title);
        if (result == null) {
            result = title;
        }

        return result;
    }

    @Override
    public final String getMessage() {
        String result = Encrypt.decryptAES(message);
        if (result == null) {
            result = message;
        }

        return result;
    }

    @Override
    public final void setMessage(String message) {
        this.message = message;
    }
}
