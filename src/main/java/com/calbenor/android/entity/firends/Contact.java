/*
 * Models a phone contact as an id, an optional display name, a lookup key and a list of numbers.
 * convertListPhoneContact flattens it into one PhoneContact per number. Contact exposes public
 * mutable fields except the final id, while PhoneContact is a plain bean with getters and setters.
 * formatPhoneNumber is a standalone helper that strips spaces and is not called within this class.
 */
package com.calbenor.android.entity.firends;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机联系人实体
 */
public class Contact {
    /**
     * The only final field, set once by the sole constructor.
     */
    final public long id;

    @Nullable
    public String displayName;

    /**
     * Starts as an empty list, so the loop in convertListPhoneContact sees null only if a caller
     * reassigns the field.
     */
    @NonNull
    public List<String> phoneNumbers = new ArrayList<>();

    public String lookup;

    public Contact(long id) {
        this.id = id;
    }

    public static final String formatPhoneNumber(String number) {
        // Removes every plain space, for example "555 123 4567" becomes "5551234567". Tabs, dashes
        // and other separators stay, and a null number throws NullPointerException.
        return number.replace(" ", "");
    }

    /**
     * Builds one PhoneContact per number, each repeating displayName and lookup as tid. A contact
     * with no numbers gives an empty list, and source must not be null.
     */
    public static List<PhoneContact> convertListPhoneContact(Contact source) {
        List<PhoneContact> phoneContacts = new ArrayList<>();
        // Numbers are not deduplicated, so two equal entries yield two PhoneContact objects
        // sharing name and tid.
        for (String phone : source.phoneNumbers) {
            PhoneContact contact = new PhoneContact();
            contact.setContactName(source.displayName);
            contact.setContactPhone(phone);
            contact.setTid(source.lookup);
            phoneContacts.add(contact);
        }
        return phoneContacts;
    }

    /**
     * Fields are package-private, so same-package code can reach them without the accessors.
     */
    public static final class PhoneContact {
        String contactName;
        String contactPhone;
        String tid;

        public PhoneContact() {
        }

        public String getContactName() {
            return contactName;
        }

        public void setContactName(String contactName) {
            this.contactName = contactName;
        }

        public String getContactPhone() {
            return contactPhone;
        }

        public void setContactPhone(String contactPhone) {
            this.contactPhone = contactPhone;
        }

        public String getTid() {
            return tid;
        }

        public void setTid(String tid) {
            this.tid = tid;
        }

        @Override
        public String toString() {
            return "PhoneContact{" +
                    "contactName='" + contactName + '\'' +
                    ", contactPhone='" + contactPhone + '\'' +
                    ", tid='" + tid + '\'' +
                    '}';
        }
    }
}
