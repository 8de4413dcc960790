package com.meldetec.web_service.request;

import com.meldetec.web_service.ServiceRequest;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Class implements the fields used for the NEW USER queries.
 */
public final class NewUserRequest extends ServiceRequest {

    /**
     * Param2. {@link String aceptUse}.
     */
    @JsonProperty(value = "param2", required = false)
    public String aceptUse;

    /**
     * Param3. {@link String secondName}.
     */
    @JsonProperty(value = "param3", required = false)
    public String secondName;

    /**
     * Param4. {@link String address}.
     */
    @JsonProperty(value = "param4", required = false)
    public String address;

    /**
     * Param5. {@link String disability}.
     */
    @JsonProperty(value = "param5", required = false)
    public String disability;

    /**
     * Param6. {@link String email}.
     */
    @JsonProperty(value = "param6", required = false)
    public String email;

    /**
     * Param8. {@link String photo}.
     */
    @JsonProperty(value = "param8", required = false)
    public String photo;

    /**
     * Param9. {@link String name}.
     */
    @JsonProperty(value = "param9", required = false)
    public String name;

    /**
     * Param11. {@link String numIdentity}.
     */
    @JsonProperty(value = "param11", required = false)
    public String numIdentity;

    /**
     * Param12. {@link String otherInfo}.
     */
    @JsonProperty(value = "param12", required = false)
    public String otherInfo;

    /**
     * Param13. {@link String password}.
     */
    @JsonProperty(value = "param13", required = false)
    public String password;

    /**
     * Param16. {@link String simBloodType}.
     */
    @JsonProperty(value = "param16", required = false)
    public String simBloodType;

    /**
     * Param17. {@link String simLanguage}.
     */
    @JsonProperty(value = "param17", required = false)
    public String simLanguage;

    /**
     * Param18. {@link String simPhoneCountryCode}.
     */
    @JsonProperty(value = "param18", required = false)
    public String simPhoneCountryCode;

    /**
     * Param19. {@link String simTypeDocumentIdentity}.
     */
    @JsonProperty(value = "param19", required = false)
    public String simTypeDocumentIdentity;

    /**
     * Param21. {@link String comment}.
     */
    @JsonProperty(value = "param21", required = false)
    public String comment;

    /**
     * Param22. {@link String ownership}.
     */
    @JsonProperty(value = "param22", required = false)
    public String ownership;

    /**
     * Param23. {@link String phone}.
     */
    @JsonProperty(value = "param23", required = false)
    public String phone;
}
