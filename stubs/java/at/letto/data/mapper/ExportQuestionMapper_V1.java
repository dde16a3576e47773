// Stand-in for the outside library mapper at.letto.data.mapper.ExportQuestionMapper_V1 (not available here).
package at.letto.data.mapper;

import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.export.dto.questions.ExportSubQuestionV1;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.ReportingPolicy;

/** Maps imported subquestions (export format 1) back to SubQuestionDTO; the parent is set by the caller. */
@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface ExportQuestionMapper_V1 {

    @Mapping(target = "parent", ignore = true)
    SubQuestionDTO mapDto(ExportSubQuestionV1 sq, @Context CycleAvoidingMappingContext ctx);
}
