package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Identifiers in the code must not differ only in their casing as this can
 * easily lead to confusion.
 *
 */
@Check(name = "Names must not only differ in casing",
        description = "Identifiers in the code must not differ only in their casing, as this can easily lead to "
                + "confusion:  \n```java  \nclass Example {  \n    String fileName;  \n    String filename; // Hard to distinguish "
                + "from previous field  \n}  \n```",
        groupName = "Bad practice",
        defaultEnablement = EFindingEnablement.OFF,
        languages = ELanguage.JAVA,
        parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class SameNameDifferentCasingCheck extends CheckImplementationBase {

    @Override
    public void execute() throws CheckException {

        // Identifiers are collected once and grouped three times with disjoint type sets. A class
        // and a method whose names differ only in casing are never reported against each other.
        List<IdentifierData> identifiers = findAllIdentifiers();

        // Check for classes with possibly clashing names.
        findClashesAmongCheckedTypes(identifiers, EnumSet.of(EIdentifierType.CLASS));

        // Check for constants with possibly clashing names.
        findClashesAmongCheckedTypes(identifiers, EnumSet.of(EIdentifierType.CONSTANT));

        // Check for naming clashes among method and variable names.
        findClashesAmongCheckedTypes(identifiers,
                EnumSet.of(EIdentifierType.FIELD, EIdentifierType.LOCAL_VARIABLE, EIdentifierType.PARAMETER,
                        EIdentifierType.METHOD));
    }

    /** Returns a list of all (potentially clashing) identifiers in the file. */
    private List<IdentifierData> findAllIdentifiers() throws CheckException {
        List<IdentifierData> identifiers = new ArrayList<>();

        identifiers.addAll(extractIdentifiers(select("//TYPE"), EIdentifierType.CLASS));
        // Only local-variable statements without child nodes are selected.
        List<ShallowEntity> localVariables = select("//STATEMENT[count(node())=0 and subtype('local variable')]");
        identifiers.addAll(extractIdentifiers(localVariables, EIdentifierType.LOCAL_VARIABLE));

        // extract fields and constants
        for (ShallowEntity field : select("//ATTRIBUTE[subtype('attribute')]")) {
            // Attributes without a name produce no identifier.
            if (!StringUtils.isEmpty(field.getName())) {
                if (LanguageFeatureParser.JAVA.isConstant(field)) {
                    identifiers.add(new IdentifierData(EIdentifierType.CONSTANT, field.getName(), field));
                } else {
                    identifiers.add(new IdentifierData(EIdentifierType.FIELD, field.getName(), field));
                }
            }
        }

        // extract methods and parameters from them
        for (ShallowEntity method : select("//METHOD")) {
            if (!StringUtils.isEmpty(method.getName())) {
                // Constructors are left out, so a method 'foo' is not reported against a
                // constructor 'Foo' that carries the class name.
                if (!method.getSubtype().equals("constructor")) {
                    identifiers.add(new IdentifierData(EIdentifierType.METHOD, method.getName(), method));
                }
            }

            // Parameters are taken from every method, constructors included. Their entity is the
            // method, so parameter findings point at the method's first token.
            List<IToken> parameterTokens = ShallowParsingUtils.extractParameterNameTokens(method);
            for (IToken parameterToken : parameterTokens) {
                identifiers.add(new IdentifierData(EIdentifierType.PARAMETER, parameterToken.getText(), method));
            }
        }
        return identifiers;
    }

    /**
     * Returns a list of all non-empty identifiers in the given entities.
     */
    private static List<IdentifierData> extractIdentifiers(List<ShallowEntity> entities, EIdentifierType type) {
        return CollectionUtils.filterAndMap(entities, entity -> !StringUtils.isEmpty(entity.getName()),
                entity -> new IdentifierData(type, entity.getName(), entity));
    }

    /**
     * Checks if the identifiers of a given type contain names that only differ in their casing, creating findings
     * otherwise.
     */
    private void findClashesAmongCheckedTypes(List<IdentifierData> identifiers, Set<EIdentifierType> checkedTypes)
            throws CheckException {
        // The set is local to one call, so deduplication applies only within a single type group.
        Set<Pair<IdentifierData, IdentifierData>> identifierPairsWithFindings = new HashSet<>();

        // group by canonicalized identifiers so that we only have to perform list traversal once per canonicalized
        // identifier, instead of over the whole list of identifiers
        Map<String, List<IdentifierData>> identifiersByCanonicalIdentifier = identifiers.stream()
                .filter(identifier -> checkedTypes.contains(identifier.getType()))
                .collect(Collectors.groupingBy(identifier -> identifier.getName().toLowerCase()));

        for (List<IdentifierData> identifiersWithSameCanonicalization : identifiersByCanonicalIdentifier.values()) {

            // sort identifiers to have somewhat of a stable order of finding locations
            List<IdentifierData> orderedIdentifiers = identifiersWithSameCanonicalization.stream()
                    .sorted(Comparator.comparing(IdentifierData::getType).thenComparing(IdentifierData::getName))
                    .collect(Collectors.toList());

            for (IdentifierData identifier : orderedIdentifiers) {
                // Each identifier is paired with just one differently spelled member of its group.
                // With three spellings, not every pair is necessarily reported.
                Optional<IdentifierData> identifierWithDifferentCase = findPotentialClash(orderedIdentifiers,
                        identifier);

                if (!identifierWithDifferentCase.isPresent()) {
                    continue;
                }

                // check if we have already found the same clash (possibly reversed)
                IdentifierData clashingIdentifier = identifierWithDifferentCase.get();
                // A clash already reported as A/B is not reported again as B/A, so each pair
                // yields one finding.
                if (identifierPairsWithFindings.contains(Pair.createPair(identifier, clashingIdentifier)) ||
                        identifierPairsWithFindings.contains(Pair.createPair(clashingIdentifier, identifier))) {
                    continue;
                }

                createFinding(identifier, clashingIdentifier);

                identifierPairsWithFindings.add(Pair.createPair(identifier, clashingIdentifier));
            }
        }
    }

    /**
     * Returns an identifier from the given list whose name differs from the name of the current identifier. The
     * list is expected to only contain identifiers that are equal when ignoring casing.
     */
    private static Optional<IdentifierData> findPotentialClash(List<IdentifierData> otherIdentifiers,
            IdentifierData currentIdentifier) {
        return otherIdentifiers.stream()
                .filter(potentialClash -> !potentialClash.getName().equals(currentIdentifier.getName())).findAny();
    }

    /** Creates a finding in a sibling structure */
    private void createFinding(IdentifierData referenceData, IdentifierData otherData) throws CheckException {
        PairList<IToken, IToken> pairList = new PairList<IToken, IToken>();

        // The same token is used as start and end, so each location covers only the entity's first
        // token.
        pairList.add(getFirstToken(referenceData.getEntity()), getFirstToken(referenceData.getEntity()));
        pairList.add(getFirstToken(otherData.getEntity()), getFirstToken(otherData.getEntity()));

        // The first type description is capitalized and the second lower-cased, because the second
        // appears mid-sentence.
        createFindingForSiblings(
                StringUtils.capitalize(referenceData.getType().getDescription()) + " " + referenceData.getName()
                        + " differs only in casing from " + otherData.getType().getDescription().toLowerCase() + " "
                        + otherData.getName(),
                pairList);
    }

    /** Returns the first token of the given shallow entity */
    private static IToken getFirstToken(ShallowEntity entity) {
        // The start index is an index into the entity's full token list, so this yields the
        // entity's first own token.
        return entity.getAllTokens().get(entity.getStartTokenIndex());
    }

}
