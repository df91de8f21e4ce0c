/*
 * Extends Hibernate Validator's resource-bundle interpolator so that message parameter terms are
 * resolved without expression-language evaluation. The constructors only forward bundle locators
 * and the caching flag to the parent. For each term, interpolate returns EL terms unchanged after
 * a warning, turns "{validatedValue}" into the validated value's string form, and passes any other
 * term to Hibernate's parameter resolver. When the context is Hibernate's own context class, each
 * resolved value is also stored in that context's message parameters.
 */
package com.splunk.dbx.model.validation;

import java.lang.invoke.MethodHandles;
import java.util.Locale;

import javax.validation.MessageInterpolator;

import org.hibernate.validator.internal.engine.MessageInterpolatorContext;
import org.hibernate.validator.internal.engine.messageinterpolation.InterpolationTerm;
import org.hibernate.validator.internal.engine.messageinterpolation.ParameterTermResolver;
import org.hibernate.validator.internal.util.logging.Log;
import org.hibernate.validator.internal.util.logging.LoggerFactory;
import org.hibernate.validator.messageinterpolation.ResourceBundleMessageInterpolator;
import org.hibernate.validator.spi.resourceloading.ResourceBundleLocator;

public class DbxMessageInterpolator extends ResourceBundleMessageInterpolator {

	private final static Log log = LoggerFactory.make(MethodHandles.lookup());

	public DbxMessageInterpolator() {
		super();
	}

	public DbxMessageInterpolator(ResourceBundleLocator userResourceBundleLocator) {
		super(userResourceBundleLocator);
	}

	public DbxMessageInterpolator(ResourceBundleLocator userResourceBundleLocator,
			ResourceBundleLocator contributorResourceBundleLocator) {
		super(userResourceBundleLocator, contributorResourceBundleLocator);
	}

	public DbxMessageInterpolator(ResourceBundleLocator userResourceBundleLocator,
			ResourceBundleLocator contributorResourceBundleLocator, boolean cachingEnabled) {
		super(userResourceBundleLocator, contributorResourceBundleLocator, cachingEnabled);
	}

	public DbxMessageInterpolator(ResourceBundleLocator userResourceBundleLocator, boolean cachingEnabled) {
		super(userResourceBundleLocator, cachingEnabled);
	}

	/**
	 * Resolves parameter terms without EL support and records each resolved
	 * value in the context's message parameters.
	 */
	@Override
	public String interpolate(MessageInterpolator.Context context, Locale locale, String term) {
		// Returning the term as is leaves the EL text literally in the final message instead of
		// evaluating it.
		if (InterpolationTerm.isElExpression(term)) {
			// EL expressions are not supported
			log.warnElIsUnsupported(term);
			return term;
		}
		String result;
		if (term.equals("{validatedValue}")) {
			// A null validated value renders as the literal "<null>" instead of failing on
			// toString.
			result = (context.getValidatedValue() == null) ? "<null>" : context.getValidatedValue().toString();
		} else {
			// A fresh resolver is built for every term, so nothing is carried over between terms.
			ParameterTermResolver parameterTermResolver = new ParameterTermResolver();
			result = parameterTermResolver.interpolate(context, term);
		}
		// Only Hibernate's own context class exposes the parameter map; other Context
		// implementations still get the result, but nothing is recorded. The key is the raw term
		// with its braces, so "{max}" maps to its resolved text.
		if (context instanceof MessageInterpolatorContext) {
			MessageInterpolatorContext interpolatorContext = (MessageInterpolatorContext) context;
			interpolatorContext.getMessageParameters().put(term, result);
		}
		return result;
	}
}
