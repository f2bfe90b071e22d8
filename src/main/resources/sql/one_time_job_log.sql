CREATE TABLE one_time_job_log (
    id VARCHAR(255) PRIMARY KEY,
    lasttime VARCHAR(10)
)
