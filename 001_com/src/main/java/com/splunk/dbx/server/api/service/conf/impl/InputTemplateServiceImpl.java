/*
 * Serves input templates from a request-scoped repository, mapping between the API model and the
 * stored conf with InputTemplateMapper. Listing keeps only the stanzas that load, and
 * getConfErrors reports the rest. Create rejects a name whose sanitized form matches an existing
 * one, and update writes only when the stored conf and the mapped one differ.
 */
package com.splunk.dbx.server.api.service.conf.impl;

import com.splunk.dbx.exception.NotFoundException;
import com.splunk.dbx.model.conf.InputTemplateConf;
import com.splunk.dbx.model.repository.ConfigurationRepository;
import com.splunk.dbx.model.repository.ResolutionOptions;
import com.splunk.dbx.server.annotation.RequestScoped;
import com.splunk.dbx.server.api.mapper.InputTemplateMapper;
import com.splunk.dbx.server.api.model.DbxInputTemplate;
import com.splunk.dbx.server.api.service.conf.InputTemplateService;
import com.splunk.dbx.server.exception.StanzaNameConflictException;
import com.splunk.dbx.server.util.ConfFileNameUtil;
import com.splunk.dbx.utils.Try;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputTemplateServiceImpl implements InputTemplateService {

    private static final Logger logger = LoggerFactory.getLogger(InputTemplateServiceImpl.class);
    @RequestScoped @Inject private ConfigurationRepository<InputTemplateConf> inputTemplateRepo;

    @Inject private InputTemplateMapper mapper;

    @Override
    public List<DbxInputTemplate> list() {
        // Stanzas that fail to load are dropped here; getConfErrors lists the failures, reading
        // with ResolutionOptions.ALL where this uses the default.
        return Try.split(inputTemplateRepo.all())
                .getRight()
                .stream()
                .map(c -> mapper.fromDotConf(c))
                .collect(Collectors.toList());
    }

    @Override
    public DbxInputTemplate get(String name) throws NotFoundException {
        return mapper.fromDotConf(findInputTemplate(name));
    }

    @Override
    public DbxInputTemplate create(DbxInputTemplate dbxInputTemplate) {
        // Uses the same sanitized-name conflict rule as inputs, so any match throws before the
        // template is mapped or stored.
        for (InputTemplateConf conf : Try.split(inputTemplateRepo.all()).getRight()) {
            if (ConfFileNameUtil.sanitize(conf.getName())
                    .equals(ConfFileNameUtil.sanitize(dbxInputTemplate.getName()))) {
                logger.warn(
                        "stanza name conflict after sanitize, existing: {}, new: {}",
                        conf.getName(),
                        dbxInputTemplate.getName());
                throw new StanzaNameConflictException("inputTemplate");
            }
        }

        InputTemplateConf templateConf = mapper.toDotConf(dbxInputTemplate);

        // The conf returned by the repository is mapped back, so the response shows what was
        // stored.
        return mapper.fromDotConf(inputTemplateRepo.create(templateConf));
    }

    @Override
    public void delete(String name) throws NotFoundException {
        // Called only for its NotFoundException, so an unknown name fails before the repository
        // delete is reached.
        findInputTemplate(name);

        inputTemplateRepo.delete(name);
    }

    @Override
    public DbxInputTemplate update(String name, DbxInputTemplate dbxInputTemplate)
            throws NotFoundException {
        InputTemplateConf templateConf = findInputTemplate(name);
        InputTemplateConf updatedConf = mapper.toDotConf(dbxInputTemplate);
        // Relies on InputTemplateConf.equals; when nothing differs, no write is made and the
        // mapped request is returned after a warning is logged.
        if (!templateConf.equals(updatedConf)) {
            updatedConf = inputTemplateRepo.update(mapper.toDotConf(dbxInputTemplate));
        } else {
            logger.warn("action=update_input_template, name={}, nothing to update", name);
        }
        return mapper.fromDotConf(updatedConf);
    }

    @Override
    public List<Exception> getConfErrors() {
        return Try.split(inputTemplateRepo.all(ResolutionOptions.ALL)).getLeft();
    }

    private InputTemplateConf findInputTemplate(String name) throws NotFoundException {
        return inputTemplateRepo
                .get(name)
                .orElseThrow(() -> new NotFoundException(name, "input template"));
    }
}
