// Part of the stand-in host: Jira's issue search and saved filters, served as SearchService,
// SearchRequestService and SearchRequestManager.
//
// The search evaluates a query's clause tree (built by JqlQueryBuilder or read by parseQuery)
// against the issues whose project the user may browse, sorts by its ORDER BY and returns the
// PagerFilter's page with the total. Comparisons follow Jira: date fields (due date, date custom
// fields) compare days; date-time fields compare instants, a date value meaning the start of that
// day in the searcher's zone; a number against a date is epoch milliseconds; "-5d"-style periods
// count from now; != and NOT IN never match an empty field; entities match by id or name
// (projects also by key, users by name or key, issues by key or id), "resolution = Unresolved"
// means no resolution. Functions: currentUser(), now(), startOfDay(), endOfDay().
//
// A saved filter (data file "filters": id, owner key, name, jql, shared) is visible to its owner,
// and to every signed-in user when shared.
package host;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.SearchSort;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;

public final class HostSearch implements SearchService, SearchRequestService, SearchRequestManager {
    record HostFilter(Long id, String name, String ownerKey, String jql, boolean shared) implements SearchRequest {
        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Query getQuery() {
            try {
                return HostJql.parse(jql);
            } catch (HostJql.ParseException e) {
                throw new IllegalStateException("Filter " + id + ": " + e.getMessage());
            }
        }

        boolean visibleTo(ApplicationUser user) {
            return user != null && (shared || user.getKey().equals(ownerKey));
        }
    }

    private static final Pattern WRITTEN_DAY = Pattern.compile("(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})( .*)?");
    private static final Pattern PERIOD = Pattern.compile("([-+]?)(\\d+)([wdhm])");
    private static final Set<Operator> ORDERING = EnumSet.of(Operator.GREATER_THAN, Operator.GREATER_THAN_EQUALS,
            Operator.LESS_THAN, Operator.LESS_THAN_EQUALS);
    private static final Set<HostFields.Kind> ORDERED = EnumSet.of(HostFields.Kind.DATE, HostFields.Kind.DATETIME,
            HostFields.Kind.NUMBER);
    private static final List<String> FUNCTIONS = List.of("currentuser()", "now()", "startofday()", "endofday()");

    private final HostUsers users;
    private final HostProjects projects;
    private final HostConstants constants;
    private final HostFields fields;
    private final HostIssues issues;
    private final Map<Long, HostFilter> filters = new LinkedHashMap<>();

    HostSearch(HostData data, HostUsers users, HostProjects projects, HostConstants constants, HostFields fields, HostIssues issues) {
        this.users = users;
        this.projects = projects;
        this.constants = constants;
        this.fields = fields;
        this.issues = issues;
        for (JsonNode node : data.list("filters")) {
            HostFilter filter = new HostFilter(node.get("id").asLong(), node.get("name").asText(),
                    HostData.text(node, "owner", null), node.get("jql").asText(), node.path("shared").asBoolean(false));
            filter.getQuery();
            filters.put(filter.id(), filter);
        }
    }

    // ---- SearchService ----

    @Override
    public ParseResult parseQuery(ApplicationUser searcher, String query) {
        MessageSetImpl errors = new MessageSetImpl();
        try {
            return new ParseResult(HostJql.parse(query), errors);
        } catch (HostJql.ParseException e) {
            errors.addErrorMessage(e.getMessage());
            return new ParseResult(null, errors);
        }
    }

    @Override
    public MessageSet validateQuery(ApplicationUser searcher, Query query) {
        MessageSetImpl errors = new MessageSetImpl();
        if (query == null) {
            errors.addErrorMessage("The query is missing.");
            return errors;
        }
        if (query.getWhereClause() != null) {
            validate(query.getWhereClause(), searcher, errors);
        }
        for (SearchSort sort : query.getOrderByClause().getSearchSorts()) {
            if (fields.clause(sort.getField()) == null) {
                errors.addErrorMessage("Not able to sort using field '" + sort.getField() + "'.");
            }
        }
        return errors;
    }

    private void validate(Clause clause, ApplicationUser searcher, MessageSetImpl errors) {
        if (!(clause instanceof TerminalClause terminal)) {
            clause.getClauses().forEach(it -> validate(it, searcher, errors));
            return;
        }
        HostFields.HostField field = fields.clause(terminal.getName());
        if (field == null) {
            errors.addErrorMessage("Field '" + terminal.getName() + "' does not exist or you do not have permission to view it.");
            return;
        }
        if (!field.searchable()) {
            errors.addErrorMessage("Field '" + terminal.getName() + "' is not searchable, it is only sortable.");
            return;
        }
        Operator operator = terminal.getOperator();
        boolean text = field.kind == HostFields.Kind.TEXT;
        boolean like = operator == Operator.LIKE || operator == Operator.NOT_LIKE;
        boolean empty = terminal.getOperand() instanceof EmptyOperand;
        if (text ? !like && !empty : like || ORDERING.contains(operator) && !ORDERED.contains(field.kind)) {
            errors.addErrorMessage("The operator '" + operator.getDisplayString() + "' is not supported by the '"
                    + terminal.getName() + "' field.");
            return;
        }
        for (Operand operand : operands(terminal.getOperand())) {
            if (operand instanceof SingleValueOperand single && !text) {
                String problem = checkValue(field, single, searcher);
                if (problem != null) {
                    errors.addErrorMessage(problem.replace("%f", terminal.getName()));
                }
            }
        }
    }

    /** Why the value does not fit the field (with %f for the field's name), or null when it does. */
    private String checkValue(HostFields.HostField field, SingleValueOperand operand, ApplicationUser searcher) {
        String value = operand.getValue();
        if (value.endsWith(")")) {
            // Only these four functions pass here, and any other is reported as unknown. Jira
            // itself also accepts many more functions, such as membersOf() or startOfWeek().
            return FUNCTIONS.contains(value.toLowerCase(Locale.ROOT).replace(" ", "")) ? null
                    : "Unable to find JQL function '" + value + "'.";
        }
        switch (field.kind) {
            case DATE:
            case DATETIME:
                return instant(operand, searcher) != null ? null : "Date value '" + value + "' for field '%f' is invalid. Valid formats"
                        + " include: 'yyyy/MM/dd HH:mm', 'yyyy-MM-dd HH:mm', 'yyyy/MM/dd', 'yyyy-MM-dd', or a period format e.g. '-5d', '4w 2d'.";
            case NUMBER:
                try {
                    Double.parseDouble(value);
                    return null;
                } catch (NumberFormatException e) {
                    return "The value '" + value + "' is an invalid number for field '%f'.";
                }
            case OPTION:
                return ((HostFields.HostCustomField) field).options.stream().anyMatch(value::equalsIgnoreCase) ? null
                        : "The option '" + value + "' for field '%f' does not exist.";
            case ISSUE:
                return issues.all().stream().anyMatch(it -> issues.canSee(it, searcher) && matches(it, value)) ? null
                        : "An issue with key '" + value + "' does not exist for field '%f'.";
            case LABEL:
            case TEXT:
                return null;
            default:
                List<Object> known = known(field.kind);
                boolean found = (field.kind == HostFields.Kind.RESOLUTION && value.equalsIgnoreCase("unresolved"))
                        || known.stream().anyMatch(it -> matches(it, value)
                        && (!(it instanceof HostProjects.HostProject project) || projects.canBrowse(project, searcher)));
                return found ? null : "The value '" + value + "' does not exist for the field '%f'.";
        }
    }

    private List<Object> known(HostFields.Kind kind) {
        switch (kind) {
            case PROJECT: return new ArrayList<>(projects.projects.values());
            case ISSUETYPE: return new ArrayList<>(constants.issueTypes);
            case PRIORITY: return new ArrayList<>(constants.priorities);
            case STATUS: return new ArrayList<>(constants.statuses);
            case STATUS_CATEGORY: return new ArrayList<>(constants.categories);
            case RESOLUTION: return new ArrayList<>(constants.resolutions);
            case USER: return new ArrayList<>(users.getAllUsers());
            case VERSION: return projects.projects.values().stream().flatMap(it -> it.versions().stream()).collect(Collectors.toList());
            case COMPONENT: return projects.projects.values().stream().flatMap(it -> it.components().stream()).collect(Collectors.toList());
            default: return List.of();
        }
    }

    @Override
    public SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        String unknown = unknownField(query.getWhereClause());
        if (unknown != null) {
            throw new SearchException("Field '" + unknown + "' does not exist or you do not have permission to view it.");
        }
        List<HostIssue> hits = new ArrayList<>();
        for (HostIssue issue : issues.all()) {
            if (issues.canSee(issue, searcher) && (query.getWhereClause() == null || matches(query.getWhereClause(), issue, searcher))) {
                hits.add(issue);
            }
        }
        Comparator<HostIssue> order = (a, b) -> 0;
        for (SearchSort sort : query.getOrderByClause().getSearchSorts()) {
            HostFields.HostField field = fields.clause(sort.getField());
            Comparator<HostIssue> byField = (a, b) -> compareSortValues(sortValue(field, a), sortValue(field, b));
            order = order.thenComparing(sort.isReverse() ? byField.reversed() : byField);
        }
        hits.sort(order.thenComparing(HostIssue::getId));
        int start = pager == null ? 0 : Math.min(pager.getStart(), hits.size());
        int end = pager == null ? hits.size() : (int) Math.min((long) start + pager.getMax(), hits.size());
        return new SearchResults<>(new ArrayList<>(hits.subList(start, end)), hits.size());
    }

    /** The first field name in the clause that names no field, or null. */
    private String unknownField(Clause clause) {
        if (clause instanceof TerminalClause) {
            return fields.clause(clause.getName()) == null ? clause.getName() : null;
        }
        return clause == null ? null : clause.getClauses().stream().map(this::unknownField).filter(it -> it != null).findFirst().orElse(null);
    }

    @Override
    public String getJqlString(Query query) {
        // A query built with JqlQueryBuilder may have no query string, so this can give null.
        // Jira's SearchService instead writes JQL from the clause tree when the query string is
        // absent.
        return query == null ? "" : query.getQueryString();
    }

    private boolean matches(Clause clause, HostIssue issue, ApplicationUser searcher) {
        if (clause instanceof AndClause) {
            return clause.getClauses().stream().allMatch(it -> matches(it, issue, searcher));
        }
        if (clause instanceof OrClause) {
            return clause.getClauses().stream().anyMatch(it -> matches(it, issue, searcher));
        }
        if (clause instanceof NotClause not) {
            return !matches(not.getSubClause(), issue, searcher);
        }
        TerminalClause terminal = (TerminalClause) clause;
        HostFields.HostField field = fields.clause(terminal.getName());
        List<Object> values = field.values(issue);
        List<Operand> operands = operands(terminal.getOperand());
        boolean emptyWanted = operands.stream().anyMatch(it -> it instanceof EmptyOperand
                || field.kind == HostFields.Kind.RESOLUTION && it instanceof SingleValueOperand single
                && single.getValue().equalsIgnoreCase("unresolved"));
        boolean any = values.stream().anyMatch(value -> operands.stream()
                .anyMatch(operand -> operand instanceof SingleValueOperand single && compare(field, value, single, searcher, Operator.EQUALS)));
        switch (terminal.getOperator()) {
            case EQUALS:
            case IN:
            case IS:
                return any || emptyWanted && values.isEmpty();
            case NOT_EQUALS:
            case NOT_IN:
            case IS_NOT:
                return emptyWanted && operands.size() == 1 ? !values.isEmpty() : !values.isEmpty() && !any;
            case LIKE:
                return values.stream().anyMatch(value -> containsWords(value, operands));
            case NOT_LIKE:
                return !values.isEmpty() && values.stream().noneMatch(value -> containsWords(value, operands));
            default:
                return values.stream().anyMatch(value -> operands.get(0) instanceof SingleValueOperand single
                        && compare(field, value, single, searcher, terminal.getOperator()));
        }
    }

    private static List<Operand> operands(Operand operand) {
        return operand instanceof MultiValueOperand multi ? multi.getValues() : List.of(operand);
    }

    /**
     * This treats ~ as a plain case-insensitive substring test: with "*" removed, every
     * space-separated word of the operand must appear somewhere in the value's text. Jira runs ~
     * as a Lucene full-text search with stemming, stop words and wildcard rules, so results can
     * differ.
     */
    private static boolean containsWords(Object value, List<Operand> operands) {
        String text = String.valueOf(value).toLowerCase(Locale.ROOT);
        return operands.get(0) instanceof SingleValueOperand single
                && List.of(single.getValue().toLowerCase(Locale.ROOT).replace("*", "").split("\\s+")).stream().allMatch(text::contains);
    }

    /** Whether the issue's value stands to the operand as the operator says (EQUALS for equality). */
    private boolean compare(HostFields.HostField field, Object value, SingleValueOperand operand, ApplicationUser searcher, Operator operator) {
        Integer order = null;
        if (value instanceof Date date && (field.kind == HostFields.Kind.DATE || field.kind == HostFields.Kind.DATETIME)) {
            Instant wanted = instant(operand, searcher);
            if (wanted == null) {
                return false;
            }
            order = field.kind == HostFields.Kind.DATE
                    ? date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().compareTo(day(operand, wanted, searcher))
                    : date.toInstant().compareTo(wanted);
        } else if (value instanceof Double number) {
            try {
                order = number.compareTo(Double.valueOf(operand.getValue()));
            } catch (NumberFormatException e) {
                return false;
            }
        } else if (operator == Operator.EQUALS) {
            String wanted = operand.getValue();
            if (wanted.equalsIgnoreCase("currentUser()")) {
                wanted = searcher == null ? "" : searcher.getName();
            }
            return matches(value, wanted);
        }
        if (order == null) {
            return false;
        }
        switch (operator) {
            case EQUALS: return order == 0;
            case GREATER_THAN: return order > 0;
            case GREATER_THAN_EQUALS: return order >= 0;
            case LESS_THAN: return order < 0;
            case LESS_THAN_EQUALS: return order <= 0;
            default: return false;
        }
    }

    /** Whether the value answers to the text: by id, key or name as its kind has them. */
    private static boolean matches(Object value, String text) {
        List<String> names = new ArrayList<>();
        if (value instanceof HostIssue issue) {
            names.add(issue.getKey());
            names.add(String.valueOf(issue.getId()));
        } else if (value instanceof HostProjects.HostProject project) {
            names.add(String.valueOf(project.id()));
            names.add(project.key());
            names.add(project.name());
        } else if (value instanceof HostConstants.Constant constant) {
            names.add(constant.id());
            names.add(constant.name());
        } else if (value instanceof HostConstants.HostStatus status) {
            names.add(status.id());
            names.add(status.name());
        } else if (value instanceof HostConstants.Category category) {
            names.add(String.valueOf(category.id()));
            names.add(category.key());
            names.add(category.name());
        } else if (value instanceof ApplicationUser user) {
            names.add(user.getKey());
            names.add(user.getName());
        } else if (value instanceof Version version) {
            names.add(String.valueOf(version.getId()));
            names.add(version.getName());
        } else if (value instanceof HostProjects.HostComponent component) {
            names.add(String.valueOf(component.id()));
            names.add(component.name());
        } else {
            names.add(String.valueOf(value));
        }
        return names.stream().anyMatch(text::equalsIgnoreCase);
    }

    /**
     * The instant the operand stands for, for the searcher: epoch milliseconds, a date (the start
     * of that day in the searcher's zone), a date-time in that zone, a period from now or a date
     * function; null when it is none of these.
     */
    private Instant instant(SingleValueOperand operand, ApplicationUser searcher) {
        if (operand.getLongValue() != null) {
            return Instant.ofEpochMilli(operand.getLongValue());
        }
        String text = operand.getStringValue().trim();
        ZoneId zone = users.getTimeZoneforUser(searcher).toZoneId();
        switch (text.toLowerCase(Locale.ROOT).replace(" ", "")) {
            case "now()": return Instant.now();
            case "startofday()": return LocalDate.now(zone).atStartOfDay(zone).toInstant();
            case "endofday()": return LocalDate.now(zone).atTime(LocalTime.MAX).atZone(zone).toInstant();
            default: break;
        }
        String normal = text.replace('/', '-');
        try {
            return LocalDateTime.parse(normal, DateTimeFormatter.ofPattern("yyyy-M-d H:mm")).atZone(zone).toInstant();
        } catch (DateTimeParseException e) {
            // not a date-time
        }
        try {
            return LocalDate.parse(normal, DateTimeFormatter.ofPattern("yyyy-M-d")).atStartOfDay(zone).toInstant();
        } catch (DateTimeParseException e) {
            // not a date
        }
        Matcher matcher = PERIOD.matcher(text.replace(" ", ""));
        Duration offset = Duration.ZERO;
        int at = 0;
        while (matcher.find() && matcher.start() == at) {
            long amount = Long.parseLong(matcher.group(2)) * ("-".equals(matcher.group(1)) ? -1 : 1);
            switch (matcher.group(3)) {
                case "w": offset = offset.plusDays(7 * amount); break;
                case "d": offset = offset.plusDays(amount); break;
                case "h": offset = offset.plusHours(amount); break;
                default: offset = offset.plusMinutes(amount);
            }
            at = matcher.end();
        }
        return at > 0 && at == text.replace(" ", "").length() ? Instant.now().plus(offset) : null;
    }

    /**
     * The day the operand stands for against a date field: the written date itself, the day of
     * epoch milliseconds in the JVM's zone (where Jira keeps dates), else the day of the instant in
     * the searcher's zone.
     */
    private LocalDate day(SingleValueOperand operand, Instant instant, ApplicationUser searcher) {
        if (operand.getLongValue() != null) {
            return instant.atZone(ZoneId.systemDefault()).toLocalDate();
        }
        Matcher written = WRITTEN_DAY.matcher(operand.getStringValue().trim());
        if (written.matches()) {
            return LocalDate.of(Integer.parseInt(written.group(1)), Integer.parseInt(written.group(2)), Integer.parseInt(written.group(3)));
        }
        return instant.atZone(users.getTimeZoneforUser(searcher).toZoneId()).toLocalDate();
    }

    /** What an issue sorts by in the field: its first value (dates by time, constants by their order). */
    private Comparable<?> sortValue(HostFields.HostField field, HostIssue issue) {
        List<Object> values = field == null ? List.of() : field.values(issue);
        if (values.isEmpty()) {
            return null;
        }
        Object value = values.get(0);
        if (value instanceof Date date) {
            return date.getTime();
        }
        if (value instanceof Double number) {
            return number;
        }
        if (value instanceof HostIssue other) {
            String key = other.getKey();
            return String.format("%s-%012d", key.substring(0, key.lastIndexOf('-')), Long.parseLong(key.substring(key.lastIndexOf('-') + 1)));
        }
        if (value instanceof HostConstants.Constant constant && constants.priorities.contains(constant)) {
            return (long) (constants.priorities.size() - constants.priorities.indexOf(constant));
        }
        return fields.display(value, field.kind).toLowerCase(Locale.ROOT);
    }

    /** Empty values sort after all others. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareSortValues(Comparable a, Comparable b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return a.compareTo(b);
    }

    // ---- saved filters ----

    @Override
    public SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId) {
        HostFilter filter = filterId == null ? null : filters.get(filterId);
        if (filter == null || !filter.visibleTo(serviceContext.getLoggedInApplicationUser())) {
            ((SimpleErrorCollection) serviceContext.getErrorCollection()).addErrorMessage(
                    "The selected filter is not available to you, perhaps it has been deleted or had its permissions changed.");
            return null;
        }
        return filter;
    }

    @Override
    public SharedEntitySearchResult<SearchRequest> search(JiraServiceContext serviceContext, SharedEntitySearchParameters searchParameters,
                                                          int pagePosition, int pageWidth) {
        ApplicationUser user = serviceContext.getLoggedInApplicationUser();
        String name = searchParameters.getName() == null ? "" : searchParameters.getName().toLowerCase(Locale.ROOT).replace("*", "");
        Comparator<SearchRequest> byName = Comparator.comparing(it -> it.getName().toLowerCase(Locale.ROOT));
        List<SearchRequest> found = filters.values().stream()
                .filter(it -> it.visibleTo(user) && it.name().toLowerCase(Locale.ROOT).contains(name))
                .sorted(searchParameters.isAscendingSort() ? byName : byName.reversed())
                .collect(Collectors.toList());
        int start = Math.min(Math.max(pagePosition, 0) * pageWidth, found.size());
        return new SharedEntitySearchResult<>(new ArrayList<>(found.subList(start, Math.min(start + pageWidth, found.size()))),
                found.size());
    }

    @Override
    public SearchRequest getSearchRequestById(Long id) {
        return id == null ? null : filters.get(id);
    }
}
