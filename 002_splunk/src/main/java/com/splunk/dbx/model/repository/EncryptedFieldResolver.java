/*
 * Decrypts, in place, every field marked @Encrypted on the context's object using the shared
 * EncryptionManager, then returns the same context. Null fields are skipped. Access or crypto
 * failures stop processing with a RuntimeException.
 */
package com.splunk.dbx.model.repository;

import com.google.common.annotations.VisibleForTesting;
import com.splunk.dbx.crypto.EncryptionManager;
import com.splunk.dbx.model.annotation.Encrypted;

import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptedFieldResolver<T> implements UnaryOperator<ConfResolutionContext<T>> {

    private static final Logger logger = LoggerFactory.getLogger(EncryptedFieldResolver.class);

    /**
     * Static and package-visible so tests can substitute the manager.
     */
    @VisibleForTesting
    static EncryptionManager encryptionManager = EncryptionManager.getInstance();

    @Override
    public ConfResolutionContext<T> apply(ConfResolutionContext<T> context) {
        T objectToResolve = context.getObjectToResolve();
        Class<?> objectToResolveClass = objectToResolve.getClass();
        Field[] fieldsToResolve = FieldUtils.getFieldsWithAnnotation(objectToResolveClass, Encrypted.class);
        for (Field encryptedField : fieldsToResolve) {
            try {
                encryptedField.trySetAccessible();
                Object encryptedValue = encryptedField.get(objectToResolve);
                if (encryptedValue != null) {
                    // The stored value is passed through toString before decryption. The plaintext
                    // is set back on the field, so the field must accept a String.
                    encryptedField.set(objectToResolve, encryptionManager.decrypt(encryptedValue.toString()));
                } else {
                    logger.debug("action=skip_encrypted_field_resolution value was null");
                }
            } catch (IllegalAccessException | GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }
        return context;
    }
}
