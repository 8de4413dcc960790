package com.meldetec.web_service.response;

import com.meldetec.utils.security.Encrypt;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Class implements the fields used for the RESULT USER Response.
 */
public class DataUserResponse extends BasicResponse {

    /**
     * Param3. {@link RestResultSimCitizen citizen}.
     */
    @JsonProperty(value = "param3", required = false)
    public RestResultSimCitizen citizen;

    /**
     * Instantiates a new Data user response.
     */
    @JsonCreator
    public DataUserResponse() {

    }

    /**
     * Each field holds the value exactly as received under its paramN key. Most getters run
     * Encrypt.decryptAES on every call. idCitizen, photo and password are returned as stored. No
     * setter encrypts, so for every other field, setX(v) then getX() passes v through decryption
     * instead of returning v. A missing field stays null, and what its getter then returns is
     * whatever decryptAES gives for null, since no getter checks first.
     */
    public static class RestResultSimCitizen {

        /**
         * Param1. {@link String idCitizen}.
         */
        @JsonProperty(value = "param1", required = false)
        private String idCitizen;

        /**
         * Param2. {@link String aceptUse}.
         */
        @JsonProperty(value = "param2", required = false)
        private String aceptUse;

        /**
         * Param3. {@link String secondName}.
         */
        @JsonProperty(value = "param3", required = false)
        private String secondName;

        /**
         * Param4. {@link String address}.
         */
        @JsonProperty(value = "param4", required = false)
        private String address;

        /**
         * Param5. {@link String disability}.
         */
        @JsonProperty(value = "param5", required = false)
        private String disability;

        /**
         * Param6. {@link String email}.
         */
        @JsonProperty(value = "param6", required = false)
        private String email;

        /**
         * Param7. {@link String expirationDate}.
         */
        @JsonProperty(value = "param7", required = false)
        private String expirationDate;

        /**
         * Param8. {@link String photo}.
         */
        @JsonProperty(value = "param8", required = false)
        private String photo;

        /**
         * Param9. {@link String name}.
         */
        @JsonProperty(value = "param9", required = false)
        private String name;

        /**
         * Param10. {@link String namePc}.
         */
        @JsonProperty(value = "param10", required = false)
        private String namePc;

        /**
         * Param11. {@link String numIdentity}.
         */
        @JsonProperty(value = "param11", required = false)
        private String numIdentity;

        /**
         * Param12. {@link String otherInfo}.
         */
        @JsonProperty(value = "param12", required = false)
        private String otherInfo;

        /**
         * Param13. {@link String password}.
         */
        @JsonProperty(value = "param13", required = false)
        private String password;

        /**
         * Param14. {@link String phoneNumPc}.
         */
        @JsonProperty(value = "param14", required = false)
        private String phoneNumPc;

        /**
         * Param15. {@link String simCitizenState}.
         */
        @JsonProperty(value = "param15", required = false)
        private String simCitizenState;

        /**
         * Param16. {@link String simBloodType}.
         */
        @JsonProperty(value = "param16", required = false)
        private String simBloodType;

        /**
         * Param17. {@link String simLanguage}.
         */
        @JsonProperty(value = "param17", required = false)
        private String simLanguage;

        /**
         * Param18. {@link String simPhoneCountryCode}.
         */
        @JsonProperty(value = "param18", required = false)
        private String simPhoneCountryCode;

        /**
         * Param19. {@link String simTypeDocumentIdentity}.
         */
        @JsonProperty(value = "param19", required = false)
        private String simTypeDocumentIdentity;

        /**
         * Param20. {@link String simTerminal}.
         */
        @JsonProperty(value = "param20", required = false)
        private String simTerminal;

        /**
         * Param21. {@link String comment}.
         */
        @JsonProperty(value = "param21", required = false)
        private String comment;

        /**
         * Param22. {@link String ownership}.
         */
        @JsonProperty(value = "param22", required = false)
        private String ownership;

        /**
         * Param23. {@link String phone}.
         */
        @JsonProperty(value = "param23", required = false)
        private String phone;

        /**
         * Param24. {@link String login}.
         */
        @JsonProperty(value = "param24", required = false)
        private String login;

        /**
         * Instantiates a new Rest result sim citizen.
         */
        @JsonCreator
        public RestResultSimCitizen() {

        }

        /**
         * Gets id citizen.
         *
         * @return the id citizen
         */
        public String getIdCitizen() {
            // Returned without decryption, unlike most fields of this class. Callers get the raw
            // param1 value.
            return idCitizen;
        }

        /**
         * Sets id citizen.
         *
         * @param idCitizen the id citizen
         */
        public void setIdCitizen(String idCitizen) {
            // Stored as given. getIdCitizen returns it unchanged, so a plain value round-trips
            // here.
            this.idCitizen = idCitizen;
        }

        /**
         * Gets acept use.
         *
         * @return the acept use
         */
        public String getAceptUse() {
            // Decrypted on each call and never cached, so every read repeats the decryption.
            return Encrypt.decryptAES(aceptUse);
        }

        /**
         * Sets acept use.
         *
         * @param aceptUse the acept use
         */
        public void setAceptUse(String aceptUse) {
            // Expects the encrypted form, because getAceptUse decrypts whatever is stored here.
            this.aceptUse = aceptUse;
        }

        /**
         * Gets second name.
         *
         * @return the second name
         */
        public String getSecondName() {
            return Encrypt.decryptAES(secondName);
        }

        /**
         * Sets second name.
         *
         * @param secondName the second name
         */
        public void setSecondName(String secondName) {
            this.secondName = secondName;
        }

        /**
         * Gets address.
         *
         * @return the address
         */
        public String getAddress() {
            return Encrypt.decryptAES(address);
        }

        /**
         * Sets address.
         *
         * @param address the address
         */
        public void setAddress(String address) {
            this.address = address;
        }

        /**
         * Gets disability.
         *
         * @return the disability
         */
        public String getDisability() {
            return Encrypt.decryptAES(disability);
        }

        /**
         * Sets disability.
         *
         * @param disability the disability
         */
        public void setDisability(String disability) {
            this.disability = disability;
        }

        /**
         * Gets email.
         *
         * @return the email
         */
        public String getEmail() {
            return Encrypt.decryptAES(email);
        }

        /**
         * Sets email.
         *
         * @param email the email
         */
        public void setEmail(String email) {
            this.email = email;
        }

        /**
         * Gets expiration date.
         *
         * @return the expiration date
         */
        public String getExpirationDate() {
            // Returns the decrypted text as a String. No date parsing is done here, so the format
            // is whatever the decrypted payload holds.
            return Encrypt.decryptAES(expirationDate);
        }

        /**
         * Sets expiration date.
         *
         * @param expirationDate the expiration date
         */
        public void setExpirationDate(String expirationDate) {
            this.expirationDate = expirationDate;
        }

        /**
         * Gets photo.
         *
         * @return the photo
         */
        public String getPhoto() {
            // Returned as received with no decryption, so callers get the raw param8 value.
            return photo;
        }

        /**
         * Sets photo.
         *
         * @param photo the photo
         */
        public void setPhoto(String photo) {
            // Stored and returned unchanged. Unlike most setters here, no encrypted form is
            // expected.
            this.photo = photo;
        }

        /**
         * Gets name.
         *
         * @return the name
         */
        public String getName() {
            return Encrypt.decryptAES(name);
        }

        /**
         * Sets name.
         *
         * @param name the name
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Gets name pc.
         *
         * @return the name pc
         */
        public String getNamePc() {
            // Decrypted on each call, like the other getters that pair with a setter storing the
            // raw value.
            return Encrypt.decryptAES(namePc);
        }

        /**
         * Sets name pc.
         *
         * @param namePc the name pc
         */
        public void setNamePc(String namePc) {
            this.namePc = namePc;
        }

        /**
         * Gets num identity.
         *
         * @return the num identity
         */
        public String getNumIdentity() {
            return Encrypt.decryptAES(numIdentity);
        }

        /**
         * Sets num identity.
         *
         * @param numIdentity the num identity
         */
        public void setNumIdentity(String numIdentity) {
            this.numIdentity = numIdentity;
        }

        /**
         * Gets other info.
         *
         * @return the other info
         */
        public String getOtherInfo() {
            return Encrypt.decryptAES(otherInfo);
        }

        /**
         * Sets other info.
         *
         * @param otherInfo the other info
         */
        public void setOtherInfo(String otherInfo) {
            this.otherInfo = otherInfo;
        }

        /**
         * Gets password.
         *
         * @return the password
         */
        public String getPassword() {
            // Returned as stored with no decryption, unlike most other fields here.
            return password;
        }

        /**
         * Sets password.
         *
         * @param password the password
         */
        public void setPassword(String password) {
            // Kept unchanged. getPassword returns exactly this value.
            this.password = password;
        }

        /**
         * Gets phone num pc.
         *
         * @return the phone num pc
         */
        public String getPhoneNumPc() {
            // Decrypted on each call. The stored value is the one received under param14.
            return Encrypt.decryptAES(phoneNumPc);
        }

        /**
         * Sets phone num pc.
         *
         * @param phoneNumPc the phone num pc
         */
        public void setPhoneNumPc(String phoneNumPc) {
            this.phoneNumPc = phoneNumPc;
        }

        /**
         * Gets sim citizen state.
         *
         * @return the sim citizen state
         */
        public String getSimCitizenState() {
            // The state is handed back as decrypted text. No mapping to a fixed set of states is
            // done here.
            return Encrypt.decryptAES(simCitizenState);
        }

        /**
         * Sets sim citizen state.
         *
         * @param simCitizenState the sim citizen state
         */
        public void setSimCitizenState(String simCitizenState) {
            this.simCitizenState = simCitizenState;
        }

        /**
         * Gets sim blood type.
         *
         * @return the sim blood type
         */
        public String getSimBloodType() {
            return Encrypt.decryptAES(simBloodType);
        }

        /**
         * Sets sim blood type.
         *
         * @param simBloodType the sim blood type
         */
        public void setSimBloodType(String simBloodType) {
            this.simBloodType = simBloodType;
        }

        /**
         * Gets sim language.
         *
         * @return the sim language
         */
        public String getSimLanguage() {
            return Encrypt.decryptAES(simLanguage);
        }

        /**
         * Sets sim language.
         *
         * @param simLanguage the sim language
         */
        public void setSimLanguage(String simLanguage) {
            this.simLanguage = simLanguage;
        }

        /**
         * Gets sim phone country code.
         *
         * @return the sim phone country code
         */
        public String getSimPhoneCountryCode() {
            return Encrypt.decryptAES(simPhoneCountryCode);
        }

        /**
         * Sets sim phone country code.
         *
         * @param simPhoneCountryCode the sim phone country code
         */
        public void setSimPhoneCountryCode(String simPhoneCountryCode) {
            this.simPhoneCountryCode = simPhoneCountryCode;
        }

        /**
         * Gets sim type document identity.
         *
         * @return the sim type document identity
         */
        public String getSimTypeDocumentIdentity() {
            // Decrypted text only. This class does not check that it names a known document type.
            return Encrypt.decryptAES(simTypeDocumentIdentity);
        }

        /**
         * Sets sim type document identity.
         *
         * @param simTypeDocumentIdentity the sim type document identity
         */
        public void setSimTypeDocumentIdentity(String simTypeDocumentIdentity) {
            this.simTypeDocumentIdentity = simTypeDocumentIdentity;
        }

        /**
         * Gets sim terminal.
         *
         * @return the sim terminal
         */
        public String getSimTerminal() {
            // Decrypted like the other sim* fields, so setSimTerminal expects the encrypted form.
            return Encrypt.decryptAES(simTerminal);
        }

        /**
         * Sets sim terminal.
         *
         * @param simTerminal the sim terminal
         */
        public void setSimTerminal(String simTerminal) {
            this.simTerminal = simTerminal;
        }

        /**
         * Gets comment.
         *
         * @return the comment
         */
        public String getComment() {
            return Encrypt.decryptAES(comment);
        }

        /**
         * Sets comment.
         *
         * @param comment the comment
         */
        public void setComment(String comment) {
            this.comment = comment;
        }

        /**
         * Gets ownership.
         *
         * @return the ownership
         */
        public String getOwnership() {
            // Decrypted on each call. The paired setter stores the value without encrypting it.
            return Encrypt.decryptAES(ownership);
        }

        /**
         * Sets ownership.
         *
         * @param ownership the ownership
         */
        public void setOwnership(String ownership) {
            this.ownership = ownership;
        }

        /**
         * Gets phone.
         *
         * @return the phone
         */
        public String getPhone() {
            // This phone is param23. The separate phoneNumPc field is param14, and both are
            // decrypted on read.
            return Encrypt.decryptAES(phone);
        }

        /**
         * Sets phone.
         *
         * @param phone the phone
         */
        public void setPhone(String phone) {
            this.phone = phone;
        }

        /**
         * Gets login.
         *
         * @return the login
         */
        public String getLogin() {
            // Highest key in the param1 to param24 range. Decrypted on each call like most other
            // fields.
            return Encrypt.decryptAES(login);
        }

        /**
         * Sets login.
         *
         * @param login the login
         */
        public void setLogin(String login) {
            // Stores the raw value. Only getLogin decrypts it, so pass the encrypted form to read
            // it back as plain text.
            this.login = login;
        }
    }
}
