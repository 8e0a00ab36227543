/*
 * Manages each user's color conditions, stored through ColorConditionsDao: listing, toggling one
 * active, deactivating all, creating, updating and deleting. Ownership is checked by comparing the
 * stored user key with the caller's key. setActive quietly ignores a missing or foreign condition,
 * while update and delete throw the same NotFoundException in both cases. create and update first
 * run validate, which trims the form in place and rejects bad fields. buildDto turns an entity
 * into a DTO and, for status, priority, issuetype, assignee, reporter and project fields, resolves
 * the stored value into a labelled select option through Jira services, acting as the logged-in
 * user.
 */
package galravio.calendar.service.impl;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.config.StatusService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.config.IssueTypeService;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.primitives.Longs;

import galravio.calendar.dao.ColorConditionsDao;
import galravio.calendar.dto.conditions.ColorConditionDto;
import galravio.calendar.dto.conditions.ColorConditionForm;
import galravio.calendar.model.ColorCondition;
import galravio.calendar.rest.v2.SelectOptionDto;
import galravio.calendar.service.ColorConditionService;
import galravio.calendar.util.CommonUtils;
import galravio.calendar.util.ValidationException;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ColorConditionServiceImpl implements ColorConditionService {
    private final ColorConditionsDao colorConditionsDao;

    /**
     * Supplies the translated messages for validation errors.
     */
    private final I18nHelper i18nHelper;

    /**
     * These Jira services are used only by buildDto, to turn a stored condition value into a
     * display option.
     */
    private final StatusService statusService;
    private final PriorityManager priorityManager;
    private final IssueTypeService issueTypeService;
    private final ProjectService projectService;
    private final UserManager userManager;
    private final AvatarService avatarService;
    /**
     * Supplies the user for the lookups in buildDto; this is the request's logged-in user, not the
     * user argument of the service methods.
     */
    private final JiraAuthenticationContext authenticationContext;

    @Autowired
    public ColorConditionServiceImpl(
            ColorConditionsDao colorConditionsDao,
            I18nHelper i18nHelper,
            @ComponentImport StatusService statusService,
            @ComponentImport PriorityManager priorityManager,
            @ComponentImport IssueTypeService issueTypeService,
            @ComponentImport ProjectService projectService,
            @ComponentImport UserManager userManager,
            @ComponentImport AvatarService avatarService,
            @ComponentImport JiraAuthenticationContext authenticationContext

    ) {
        this.colorConditionsDao = colorConditionsDao;
        this.i18nHelper = i18nHelper;
        this.statusService = statusService;
        this.priorityManager = priorityManager;
        this.issueTypeService = issueTypeService;
        this.projectService = projectService;
        this.userManager = userManager;
        this.avatarService = avatarService;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public List<ColorConditionDto> getUserColorConditions(ApplicationUser user) {
        // Each condition goes through buildDto, so a long list costs one Jira lookup per condition
        // whose field has a select option.
        return colorConditionsDao.findForUser(user.getKey()).stream()
                .map(this::buildDto)
                .collect(Collectors.toList());
    }

    @Override
    public void setActive(ApplicationUser user, Integer id, boolean active) {
        ColorCondition colorCondition = colorConditionsDao.findById(id);

        // An unknown id is not an error here; the call simply returns.
        if (colorCondition == null) return;

        // A condition owned by another user is left unchanged without any error, so the caller
        // cannot tell this case from success.
        if (colorCondition.getUserKey().equals(user.getKey())) {
            colorCondition.setActive(active);
            colorCondition.save();
        }
    }

    @Override
    public void deactivateAll(ApplicationUser user) {
        // Clears the flag for all of the user's conditions in one DAO call, without loading them
        // here.
        colorConditionsDao.deactivateForUser(user.getKey());
    }

    @Override
    public ColorConditionDto create(ApplicationUser user, ColorConditionForm form) {
        // validate runs before the limit check, so an invalid form fails with a field error even
        // when the user is at the limit.
        validate(form);
        // Only a count above 20 is rejected, and the count is taken before the insert: with 20
        // existing conditions the create goes ahead and makes 21; with 21 it throws.
        if (colorConditionsDao.findForUser(user.getKey()).size() > 20) throw new ValidationException("Color conditions limit exceeded");
        return buildDto(colorConditionsDao.create(user.getKey(), form));
    }

    @Override
    public ColorConditionDto update(ApplicationUser user, Integer id, ColorConditionForm form) {
        validate(form);

        ColorCondition condition = colorConditionsDao.findById(id);

        // A missing id and a foreign owner both give NotFoundException, so another user's
        // condition ids are not revealed.
        if (condition == null) throw new NotFoundException();
        if (!condition.getUserKey().equals(user.getKey())) throw new NotFoundException();

        // Every editable field is replaced by the already-trimmed form values; the active flag is
        // kept as stored.
        condition.setName(form.getName());
        condition.setField(form.getField());
        condition.setOperator(form.getOperator());
        condition.setValue(form.getValue());
        condition.setColor(form.getColor());

        condition.save();

        // Builds the DTO from the saved entity, so the response carries the trimmed values.
        return buildDto(condition);
    }

    @Override
    public void delete(ApplicationUser user, Integer id) {
        ColorCondition colorCondition = colorConditionsDao.findById(id);

        // Unlike setActive, delete reports a missing or foreign condition as NotFoundException.
        if (colorCondition == null) throw new NotFoundException();
        if (!colorCondition.getUserKey().equals(user.getKey())) throw new NotFoundException();

        colorConditionsDao.delete(colorCondition);
    }

    /**
     * Mutates the form passed in: name, field, operator and color become null when blank, while
     * value becomes "" when blank. Value is therefore never null afterwards, which lets the length
     * and emptiness checks below run safely. The checks run in order and the first failure is
     * thrown.
     */
    private void validate(ColorConditionForm form) {
        //trim
        form.setName(StringUtils.trimToNull(form.getName()));
        form.setField(StringUtils.trimToNull(form.getField()));
        form.setOperator(StringUtils.trimToNull(form.getOperator()));
        form.setValue(StringUtils.trimToEmpty(form.getValue()));
        form.setColor(StringUtils.trimToNull(form.getColor()));

        if (form.getName() == null) {
            throw new ValidationException("name", i18nHelper.getText("galravio.calendar.common.required"));
        }
        // The length is measured after trimming, so " abc " counts as 3.
        if (form.getName().length() > 200) {
            throw new ValidationException("name", i18nHelper.getText("galravio.calendar.common.valueTooLong"));
        }
        if (form.getField() == null) {
            throw new ValidationException("field", i18nHelper.getText("galravio.calendar.common.required"));
        }
        if (form.getOperator() == null) {
            throw new ValidationException("operator", i18nHelper.getText("galravio.calendar.common.required"));
        }
        if (form.getColor() == null) {
            throw new ValidationException("color", i18nHelper.getText("galravio.calendar.common.required"));
        }
        // The rejected color is echoed in an untranslated message.
        if (!CommonUtils.COLOR_PATTERN.matcher(form.getColor()).matches()) {
            throw new ValidationException("color", "Bad color \"" + form.getColor() + "\"");
        }
        // Value may be empty here; this only caps it at 512 characters.
        if (form.getValue().length() > 512) {
            throw new ValidationException("value", i18nHelper.getText("galravio.calendar.common.valueTooLong"));
        }

        // Field names are not limited to this list. These seven fields need a non-empty value, and
        // any other field accepts an empty one. The error is keyed "colorConditions", not "value".
        switch (form.getField()) {
            case "assignee":
            case "reporter":
            case "project":
            case "priority":
            case "status":
            case "labels":
            case "issuetype": {
                if (StringUtils.isEmpty(form.getValue())) {
                    throw new ValidationException("colorConditions", i18nHelper.getText("galravio.calendar.common.required"));
                }
                break;
            }
        }
    }

    /**
     * Copies the stored columns, then adds selectOptionValue only when the field is a known type
     * and its value resolves. Otherwise the option stays unset, for example for a deleted status.
     */
    private ColorConditionDto buildDto(ColorCondition colorCondition) {
        ColorConditionDto result = new ColorConditionDto();
        result.setId(colorCondition.getID());
        result.setName(colorCondition.getName());
        result.setField(colorCondition.getField());
        result.setOperator(colorCondition.getOperator());
        result.setValue(colorCondition.getValue());
        result.setColor(colorCondition.getColor());
        result.setActive(colorCondition.getActive());

        ApplicationUser loggedInUser = authenticationContext.getLoggedInUser();

        // Objects.equals is used so that a null field simply matches no branch.
        if (Objects.equals(colorCondition.getField(), "status")) {
            // The value is used as a status id string.
            Status status = statusService.getStatusById(loggedInUser, colorCondition.getValue());
            if (status != null) {
                result.setSelectOptionValue(
                        SelectOptionDto.builder()
                                .value(status.getId())
                                .label(status.getNameTranslation())
                                .build()
                );
            }
        } else if (Objects.equals(colorCondition.getField(), "priority")) {
            // The value is used as a priority id.
            Priority priority = priorityManager.getPriority(colorCondition.getValue());
            if (priority != null) {
                result.setSelectOptionValue(
                        SelectOptionDto.builder()
                                .value(priority.getId())
                                .label(priority.getNameTranslation())
                                .avatarUrl(priority.getIconUrl())
                                .build()
                );
            }
        } else if (Objects.equals(colorCondition.getField(), "issuetype")) {
            // The lookup result is turned into an Optional, so an issue type that cannot be found
            // leaves the option unset.
            issueTypeService.getIssueType(loggedInUser, colorCondition.getValue())
                    .toOptional()
                    .ifPresent(issueType ->
                            result.setSelectOptionValue(
                                    SelectOptionDto.builder()
                                            .value(issueType.getId())
                                            .label(issueType.getNameTranslation())
                                            .avatarUrl(issueType.getIconUrl())
                                            .build()
                            )
                    );
        } else if (Objects.equals(colorCondition.getField(), "assignee") || Objects.equals(colorCondition.getField(), "reporter")) {
            // For assignee and reporter the value holds a user key, and the avatar is requested at
            // LARGE size on behalf of the logged-in user.
            ApplicationUser user = userManager.getUserByKey(colorCondition.getValue());
            if (user != null) {
                result.setSelectOptionValue(
                        SelectOptionDto.builder()
                                .value(user.getKey())
                                .label(user.getDisplayName())
                                .avatarUrl(avatarService.getAvatarURL(loggedInUser, user, Avatar.Size.LARGE).toString())
                                .build()
                );
            }
        } else if (Objects.equals(colorCondition.getField(), "project")) {
            // Longs.tryParse gives null for text that is not a valid long, such as "abc". Only a
            // valid project result fills the option, and its id is turned back into a string for
            // the option value.
            ProjectService.GetProjectResult projectResult = projectService.getProjectById(loggedInUser, Longs.tryParse(colorCondition.getValue()));
            if (projectResult.isValid()) {
                Project project = projectResult.get();
                result.setSelectOptionValue(
                        SelectOptionDto.builder()
                                .value(project.getId().toString())
                                .label(project.getName())
                                .avatarUrl(avatarService.getProjectAvatarURL(project, Avatar.Size.LARGE).toString())
                                .build()
                );
            }
        }

        return result;
    }
}
