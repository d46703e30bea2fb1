/*
 * Keeps per-question evaluation results in memory, grouped by job UUID. Each job maps to a sorted
 * concurrent map from numeric question id to the result dictionary. addResult fills that map, and
 * getResults returns its values in question-id order as a list value. A job's entry expires one
 * day after its map was first put in the cache, because adding results only changes the inner map
 * and is not a cache write.
 */
package com.torneno.multirecordschat.evaluation;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class EvaluationResultsStore {
    
    private final LoadingCache<UUID, Map<Integer, ImmutableDictionary>> allResults;
    
    public EvaluationResultsStore() {
        this.allResults = CacheBuilder.newBuilder()
                .expireAfterWrite(1, TimeUnit.DAYS)
                .build(new CacheLoader<>() {
                    @Override
                    public Map<Integer, ImmutableDictionary> load(UUID key) {
                        // ConcurrentSkipListMap takes results from many worker threads at once and
                        // keeps them sorted by question ID, so getResults returns them in that order.
                        return new ConcurrentSkipListMap<>();
                    }
                });
    }
    
    public Value<ImmutableDictionary[]> getResults(UUID jobUuid) throws ScriptException {
        Map<Integer, ImmutableDictionary> questionResults;
        try {
            // An unknown job gets a new empty map stored, so the result is an empty list and not
            // an error.
            questionResults = allResults.get(jobUuid, ConcurrentSkipListMap::new);
        } catch (ExecutionException e) {
            throw new ScriptException(e);
        }
        // Values come out in ascending numeric key order, so question "9" comes before "10" even
        // though "10" sorts first as text.
        return Type.LIST_OF_MAP.valueOf(questionResults.values()
                .toArray(new ImmutableDictionary[0]));
    }
    
    public void addResult(UUID jobUuid, EvaluationQuestion evaluationQuestion) {
        Map<Integer, ImmutableDictionary> currentCacheResult;
        try {
            // The cache loader creates an empty map the first time a job is seen.
            currentCacheResult = allResults.get(jobUuid);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
        // questionId has to parse as an int, so "12" becomes key 12 and a non-numeric id throws
        // NumberFormatException. A repeated id replaces the earlier result.
        currentCacheResult.put(
                Integer.parseInt(evaluationQuestion.questionId()),
                evaluationQuestion.toImmutableDictionary());
    }

}
